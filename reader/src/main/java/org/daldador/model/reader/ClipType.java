/*
 * Package-private enum of five four-letter constants plus UNKNOWN.
 */
package org.daldador.model.reader;

enum ClipType {
	STIL,
	ISEQ,
	ANIM,
	XREF,
	STCC,
	UNKNOWN,
}
