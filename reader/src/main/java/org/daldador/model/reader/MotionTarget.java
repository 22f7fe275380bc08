/*
 * Holds two KeyFrameSet references, keyframes and globalKeyframes, both null until assigned.
 */
package org.daldador.model.reader;

class MotionTarget {
	public KeyFrameSet keyframes;
	public KeyFrameSet globalKeyframes;
}
