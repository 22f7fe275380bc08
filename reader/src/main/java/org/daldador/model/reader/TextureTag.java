/*
 * Package-private set of texture tags: the single TMAP tag plus UNKNOWN.
 */
package org.daldador.model.reader;

enum TextureTag
{
	TMAP,
	UNKNOWN
}
