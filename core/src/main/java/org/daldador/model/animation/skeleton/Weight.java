/*
 * One joint's influence on a vertex: its position and normal, which the joint's matrix transforms,
 * scaled by ponderation.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;
import java.rmi.Remote;

import org.daldador.math.Vector3f;

public class Weight implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;

	public Vector3f position = null;
	public Vector3f normal = null;
	public float ponderation = 0.0f;
	public int jointId = -1;
	

	public Weight clone()
	{
		Weight w = new Weight();
		// Vectors are cloned, so the copy shares no mutable state.
		w.position = (position == null) ? null : position.clone();
		w.normal = (normal == null) ? null : normal.clone();
		w.ponderation = ponderation;
		w.jointId = jointId;

		return w;
	}
}
