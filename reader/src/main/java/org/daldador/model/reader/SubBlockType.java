/*
 * Lists five named sub-block kinds plus an UNKNOWN constant, package-private.
 */
package org.daldador.model.reader;

enum SubBlockType {
	TMAP,IMAP,PROC,GRAD,SHDR,UNKNOWN
}
