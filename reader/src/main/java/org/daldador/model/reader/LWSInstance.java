/*
 * Holds one instance read from a scene: its name, its indices into the sources and the parent, and
 * the bones, muscles and children collected for it.
 */
package org.daldador.model.reader;

import java.util.List;

import org.daldador.model.util.FastVector;

final class LWSInstance extends MotionTarget {

	public String 						name;
	/**
	 * sourceIndex and parentIndex stay -1 until a reader sets them, and rootBones stays null.
	 */
	public int 				        	sourceIndex;
	public int 							parentIndex;
	public FastVector<LWSBone> 			bones;
	public List<LWSBone>				rootBones;
	public List<Muscle> 				muscles;
	public List<LWSInstance>				children;

	LWSInstance() {
	    super();
		name = null;
		sourceIndex = -1;
		parentIndex = -1;

		bones = new FastVector<LWSBone>();
		rootBones = null;
		muscles = new FastVector<Muscle>();

		children = new FastVector<LWSInstance>();
	}

	/**
	 * Returns the first bone with a matching name, or null when none matches.
	 */
	public final LWSBone findBone(String name) {
        for (LWSBone bone : bones) {
            if (bone.name.equals(name)) return bone;
        }
		return null;
	}
}
