/*
 * Public enum with the two constants LWOB and LWO2.
 */
package org.daldador.model.reader;

public enum FormatId {
	LWOB,
	LWO2,
	;
}
