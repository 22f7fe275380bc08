/*
 * Holds bone data plus the two keyframe sets inherited from MotionTarget. The three indices start
 * at -1, and children starts as an empty list.
 */
package org.daldador.model.reader;

import java.util.List;

import org.daldador.model.util.FastVector;

final class LWSBone extends MotionTarget {

	public int index = -1;
	public int parentIndex = -1;
	public int ownerIndex = -1;
	public String name = null;
	public String weightMapName = null;
	public float length;

	public ChunkBuilder.BoneInfo lwoBone = null;
	public boolean muscleFlex = false;

	public BoneConstraint constraint = null;

	public List<LWSBone> children;


	public LWSBone() {
		children = new FastVector<LWSBone>();
	}

}
