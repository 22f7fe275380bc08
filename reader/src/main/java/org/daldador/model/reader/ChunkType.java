/*
 * Lists chunk types; FORM is the only constant declared.
 */
package org.daldador.model.reader;

public enum ChunkType {
	FORM,
}
