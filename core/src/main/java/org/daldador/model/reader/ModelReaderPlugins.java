/*
 * Sends model reading to registered reader classes, trying them in the order they were added; the
 * first whose isSupported accepts the settings does the read. Classes come in through add or
 * createDefault. createDefault tries to load one reader class by name and returns an empty list if
 * any exception occurs.
 */
package org.daldador.model.reader;

import java.io.IOException;
import java.util.Vector;

import org.daldador.model.Model;

public class ModelReaderPlugins implements ModelReader
{
	public final Vector<Class<? extends ModelReader>> modelReaderPlugins = new Vector<Class<? extends ModelReader>>();
	
	
	public static ModelReaderPlugins createDefault()
	{
		ModelReaderPlugins readerPlugins = new ModelReaderPlugins();
		try {
			@SuppressWarnings("unchecked")
			final Class<? extends ModelReader> unifiedReaderClass = (Class<? extends ModelReader>)Class.forName("org.daldador.model.reader.UnifiedReader");
			readerPlugins.add(unifiedReaderClass);
		}
		catch (Exception e) {
			;
		}
		return readerPlugins;
	}
	
	
	public void add(Class<? extends ModelReader> readerClass)
	{
		modelReaderPlugins.add(readerClass);
	}
	
	public boolean isSupported(ModelReaderSettings settings)
	{
		for(Class<? extends ModelReader> modelReaderClass : modelReaderPlugins)
		{
			ModelReader modelReader = null;
			try {
				// Each call builds a fresh instance, so no reader state carries over from
				// isSupported to read; classes that fail to instantiate or are inaccessible are
				// skipped.
				modelReader = modelReaderClass.newInstance();
			} catch (InstantiationException e) {
				;
			} catch (IllegalAccessException e) {
				;
			}
			if(modelReader != null)
			{
				if(modelReader.isSupported(settings))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		for(Class<? extends ModelReader> modelReaderClass : modelReaderPlugins)
		{
			ModelReader modelReader = null;
			try {
				modelReader = modelReaderClass.newInstance();
			} catch (InstantiationException e) {
				;
			} catch (IllegalAccessException e) {
				;
			}
			if(modelReader != null)
			{
				if(modelReader.isSupported(settings))
				{
					modelReader.read(model, settings);
					// Only the first supporting reader runs; if none matches, the model is left
					// untouched and no error is raised.
					return;
				}
			}
		}
	}
}
