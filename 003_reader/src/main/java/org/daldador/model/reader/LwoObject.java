package org.daldador.model.reader;

import org.daldador.visibility.BoundingBox;

/**
 * Plain holder: arrays start null, and scale and version start at 0.
 */
public final class LwoObject {
	public String name;
	public ChannelRef[] channels;
	public Pose[] layers;
	public FloatArray[] envelopes;
	public BoundingBox[] boundingBoxes;
	public float scale;
	public int version;
}
