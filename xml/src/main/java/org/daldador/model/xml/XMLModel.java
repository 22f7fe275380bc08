package org.daldador.model.xml;

import java.io.IOException;

import org.daldador.model.Model;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;

/**
 * XMLModel
 * => A named entry of a model library and the settings to read its model
 */
public class XMLModel
{
	public String name = null;
	public ModelReaderSettings settings = null;


	public XMLModel()
	{
	}

	/**
	 * Returns null while no name is set.
	 */
	public final String toString() {return name;}
	
	
	/**
	 * Read the model of the settings through the reader plug-ins; the model is named as this
	 * XMLModel, so a ModelLibrary finds it by that name.
	 */
	public Model load(MediaManager medias) throws IOException
	{
		Model model = new Model(medias);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		// Set after read, so it replaces any name the reader plug-ins gave the model.
		model.name = name;
		
		return model;
	}
}
