package org.daldador.model.reader;

/**
 * Muscle between two bones, with a flag set when both bones are keyed.
 */
final class Muscle
{
	LWSBone start, end;// Start and end bones of the muscle
	boolean keyed;// Are both bones keyed?
}
