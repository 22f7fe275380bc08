/*
 * One key of a bone: its transform and length.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;

import org.daldador.model.animation.Transform;

public class BoneKey implements Serializable
{
	public Transform transform = null;
	public float length = 0.0f;
}
