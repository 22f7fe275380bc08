/*
 * Holds a vector of LWSInstance entries, a separate rootEntries list, preview frame bounds, frame
 * rate and key index bounds, plus a lookup that scans entries by name suffix.
 */
package org.daldador.model.reader;

import java.util.List;

import org.daldador.model.util.FastVector;

public final class AnimationData {
	public FastVector<LWSInstance> entries = new FastVector<LWSInstance>();
	/**
	 * Starts null while entries starts as an empty vector, so code reading it must check for null.
	 */
	public List<LWSInstance> rootEntries = null;
	public int previewFirstFrame = 0;
	public int previewLastFrame = 0;
	public int framesPerSecond = 0;
	public int firstKeyIndex = 0;
	public int lastKeyIndex = 0;
	
	/**
	 * Returns the first entry, in the vector's iteration order, whose name ends with the argument,
	 * or null if none does; an empty argument matches the first entry.
	 */
	public final LWSInstance findEndingWith(String name) {
		for (LWSInstance s : entries) {
			if (s.name.endsWith(name)) {
				return s;
			}
		}
		return null;
	}
}
