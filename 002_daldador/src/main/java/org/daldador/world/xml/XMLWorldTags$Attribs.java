package org.daldador.world.xml;

/**
 * Constant names are written verbatim as XML attribute names via toString().
 */
public enum XMLWorldTags$Attribs
{
	type,
	name;
}
