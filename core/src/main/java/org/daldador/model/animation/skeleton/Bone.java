/*
 * Node of a bone tree with parent and child links, two joint indices and per-bone keys.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;
import java.util.Vector;

public class Bone implements Serializable
{
	public Bone parent = null;
	public int joint0 = -1;
	public int joint1 = -1;
	public Vector<BoneKey> keys = new Vector<BoneKey>();
	public Vector<Bone> bones = new Vector<Bone>();
	public BoneConstraint boneConstraint = null;
}
