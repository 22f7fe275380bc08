/*
 * Package-private enum of eight constants plus UNKNOWN; RGB and RGBA are the only ones not four
 * letters long.
 */
package org.daldador.model.reader;

enum VertexMapType {
	PICK,
	WGHT,
	NMVW,
	TXUV,
	RGB,
	RGBA,
	MORF,
	SPOT,
	UNKNOWN,
}
