/*
 * Package-private enum of eleven four-letter constants plus UNKNOWN.
 */
package org.daldador.model.reader;

enum LwoChunkType {
	LAYR,
	PNTS,
	POLS,
	VMAP,
	VMAD,
	PTAG,
	TAGS,
	ENVL,
	CLIP,
	SURF,
	BBOX,
	UNKNOWN,
}
