package org.daldador.model.reader;

/**
 * Key range between two bones, with a loop flag.
 */
final class KeyRange
{
	LWSBone start, end;// Start and end of the key keyframe
	boolean looping;// Is it looping?
}
