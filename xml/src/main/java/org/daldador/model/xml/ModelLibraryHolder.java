/*
 * Holds one XMLModelLibrary in a final field fixed when the holder is built.
 */
package org.daldador.model.xml;

/**
 * XMLModelLibrary holder
 */
final class ModelLibraryHolder implements XMLTextureLibraryTags
{
	final XMLModelLibrary library;
	
	public ModelLibraryHolder(XMLModelLibrary xmlModelLibrary)
	{
		this.library = xmlModelLibrary;
	}
}
