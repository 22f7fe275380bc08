/*
 * Holds the model entries of a model library XML and finds them by name; read parses the stream
 * with XMLTextureLibrary's DOM setup, which leaves external entities unresolved, and
 * ModelLibraryParser turns the document into the entries.
 */
package org.daldador.model.xml;

import java.io.IOException;
import java.util.Vector;

import org.daldador.io.Stream;

/**
 * XMLModelLibrary
 * => XMLModel
 */
public class XMLModelLibrary
{
	public Vector<XMLModel> models;// XMLModel


	public XMLModelLibrary()
	{
		this.models = new Vector<XMLModel>();
	}
	
	/**
	 * Return the first XMLModel of that name, or null.
	 */
	public XMLModel search(String modelName)
	{
		for(XMLModel xmlModel : models)
		{
			// modelName must not be null once the list has entries, and an entry whose name is
			// null never matches.
			if(modelName.equals(xmlModel.name))
				return xmlModel;
		}
		return null;
	}
	
	
	/**
	 * read
	 */
	public static XMLModelLibrary read(Stream stream) throws IOException
	{
		return (new ModelLibraryParser(XMLTextureLibrary.parse(stream))).parseModelLibrary();
	}
}
