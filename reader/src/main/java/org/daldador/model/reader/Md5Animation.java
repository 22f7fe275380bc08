package org.daldador.model.reader;

import org.daldador.visibility.BoundingBox;

/**
 * Plain holder: arrays start null, and frameRate and numAnimatedComponents start at 0.
 */
public final class Md5Animation {
	public String name;
	public Md5Hierarchy[] hierarchy;
	public Md5BaseFrame[] baseFrame;
	/**
	 * Nothing here ties the lengths of frames, bounds and baseFrame together.
	 */
	public FloatArray[] frames;
	public BoundingBox[] bounds;
	public int frameRate;
	public int numAnimatedComponents;
}
