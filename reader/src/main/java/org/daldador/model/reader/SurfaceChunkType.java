package org.daldador.model.reader;

/**
 * All constants except UNKNOWN are four-letter tags.
 */
enum SurfaceChunkType {
	SURF,
	BNWT,
	BONE,
	BNUP,
	PART,
	SMGP,
	UNKNOWN,
}
