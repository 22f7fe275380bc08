package org.daldador.model.reader;

import java.util.List;

import org.daldador.model.util.FastVector;

public final class AnimationData {
	public FastVector<Surface> entries = new FastVector<Surface>();
	public List<Surface> sortedEntries = null;
	public int numPoints = 0;
	public int numPolygons = 0;
	public int numSurfaces = 0;
	public int numEnvelopes = 0;
	public int numClips = 0;
	
	/**
	 * Linear scan; the first matching entry in insertion order wins. Null when none match.
	 */
	public final Surface findEndingWith(String name) {
		for (Surface s : entries) {
			if (s.name.endsWith(name)) {
				return s;
			}
		}
		return null;
	}
}
