/*
 * Keeps models in insertion order, each paired with the reader settings it was added with, and
 * finds them by name through linear scans. addModel rejects a second model with the same name, so
 * name lookups find at most one entry.
 */
package org.daldador.model;

import java.util.Iterator;
import java.util.Vector;

import org.daldador.model.reader.ModelReaderSettings;

public class ModelLibrary
{
	private Vector<ModelLibraryEntry> entries = new Vector<ModelLibraryEntry>();

	public void addModel(Model model, ModelReaderSettings settings) throws IllegalArgumentException
	{
		// The name check runs before adding, so a rejected model leaves the library unchanged.
		if(contains(model.name)) throw new IllegalArgumentException("Already exists.");

		entries.add(new ModelLibraryEntry(model, settings));
	}

	public Model getModel(String name)
	{
		for(Iterator<ModelLibraryEntry> e = entries.iterator(); e.hasNext();)
		{
			Model model = e.next().model;
			if(name.equals(model.name)) return model;
		}
		return null;
	}

	public ModelReaderSettings getSettings(String name)
	{
		for(Iterator<ModelLibraryEntry> e = entries.iterator(); e.hasNext();)
		{
			ModelLibraryEntry entry = e.next();
			if(name.equals(entry.model.name)) return entry.settings;
		}
		return null;
	}

	public int size()
	{
		return entries.size();
	}

	public ModelLibraryEntry getEntry(int index)
	{
		return entries.get(index);
	}

	public boolean contains(String name)
	{
		for(Iterator<ModelLibraryEntry> e = entries.iterator(); e.hasNext();)
		{
			Model model = e.next().model;
			if(name.equals(model.name)) return true;
		}
		return false;
	}

	public boolean contains(Model model)
	{
		for(Iterator<ModelLibraryEntry> e = entries.iterator(); e.hasNext();)
		{
			Model current = e.next().model;
			// Compares by identity, so an equal clone of a stored model is not found.
			if(current == model) return true;
		}
		return false;
	}

	public Vector<String> listNames()
	{
		Vector<String> names = new Vector<String>();
		for(Iterator<ModelLibraryEntry> i = entries.iterator(); i.hasNext();)
		{
			Model model = i.next().model;
			if(!names.contains(model.name)) names.add(model.name);
		}
		return names;
	}

	public static class ModelLibraryEntry
	{
		public final Model model;
		public final ModelReaderSettings settings;

		/**
		 * Private, so only ModelLibrary can create entries.
		 */
		private ModelLibraryEntry(Model model, ModelReaderSettings settings)
		{
			this.model = model;
			this.settings = settings;
		}
	}
}
