/*
 * Package-private enum of four four-letter constants plus UNKNOWN.
 */
package org.daldador.model.reader;

enum ChannelKey {
	CHAN,
	ENAB,
	OPAC,
	AXIS,
	UNKNOWN,
}
