package org.daldador.model.animation.skeleton;

import org.daldador.model.animation.Transform;

/**
 * Per-key bone transform and length.
 */
public class BoneKey
{
	public Transform transform = null;
	public float length = 0.0f;
}
