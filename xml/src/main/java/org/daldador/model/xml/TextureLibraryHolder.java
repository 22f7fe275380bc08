/*
 * Holds one XMLTextureLibrary in a final field fixed when the holder is built.
 */
package org.daldador.model.xml;

/**
 * XMLTextureLibrary holder
 */
final class TextureLibraryHolder implements XMLTextureLibraryTags
{
	final XMLTextureLibrary library;
	
	public TextureLibraryHolder(XMLTextureLibrary xmlLibrary)
	{
		this.library = xmlLibrary;
	}
}
