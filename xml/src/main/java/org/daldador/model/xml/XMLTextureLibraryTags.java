package org.daldador.model.xml;

/**
 * Element and attribute names of the texture library XML.
 */
public interface XMLTextureLibraryTags
{
	/**
	 * Constant names are the element names; the parser maps tags back with valueOf.
	 */
	enum Tags
	{
		texture,
		mipmap,
		minFilter, magFilter,
		wrapS, wrapT,
		target
	}

	enum Attribs
	{
		name
	}
}
