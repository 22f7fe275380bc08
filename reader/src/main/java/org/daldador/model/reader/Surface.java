package org.daldador.model.reader;

import java.util.List;

import org.daldador.model.util.FastVector;

final class Surface extends MotionTarget {

	public String 						name;
	public int 				        	sourceIndex;
	public int 							textureIndex;
	public FastVector<LWSBone> 			subBlocks;
	public List<LWSBone>				subBlockList;
	public List<KeyRange> 				chunkList;
	public List<Surface>				surfaceList;

	Surface() {
	    super();
		name = null;
		sourceIndex = -1;
		textureIndex = -1;

		subBlocks = new FastVector<LWSBone>();
		// Unlike the other lists, this one starts null.
		subBlockList = null;
		chunkList = new FastVector<KeyRange>();

		surfaceList = new FastVector<Surface>();
	}

	/**
	 * Returns the first sub-block with a matching name, or null when none matches.
	 */
	public final LWSBone findSubBlock(String name) {
        for (LWSBone subBlock : subBlocks) {
            if (subBlock.name.equals(name)) return subBlock;
        }
		return null;
	}
}
