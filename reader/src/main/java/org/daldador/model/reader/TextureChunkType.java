/*
 * Lists eleven named texture chunk kinds plus UNKNOWN, package-private.
 */
package org.daldador.model.reader;

enum TextureChunkType {
	PROJ,AXIS,IMAG,WRAP,WRPW,WRPH,VMAP,AAST,PIXB,STCK,TAMP,UNKNOWN
}
