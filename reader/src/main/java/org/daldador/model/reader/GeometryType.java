/*
 * Package-private enum of five four-letter constants plus UNKNOWN.
 */
package org.daldador.model.reader;

enum GeometryType {
	FACE,
	CURV,
	PTCH,
	MBAL,
	BONE,
	UNKNOWN,
}
