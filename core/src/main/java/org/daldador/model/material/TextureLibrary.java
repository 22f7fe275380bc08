/*
 * Keeps an ordered list of texture names, each paired with the TextureParam to load it with,
 * searched linearly by name; add refuses a name already present, so each name appears at most
 * once. ModelTextureList reads parameters from it before a load and adds entries after one.
 */
package org.daldador.model.material;

import java.util.Iterator;
import java.util.Vector;

import org.daldador.texture.TextureParam;

public class TextureLibrary
{
	private final Vector<TextureLibraryEntry> entries = new Vector<TextureLibraryEntry>();
	
	
	public static class TextureLibraryEntry
	{
		public final String textureName;
		public final TextureParam textureParam;
		
		public TextureLibraryEntry(String textureName, TextureParam textureParam)
		{
			this.textureName = textureName;
			this.textureParam = textureParam;
		}
	}
	
	
	public void add(String textureName, TextureParam textureParam) throws IllegalArgumentException
	{
		// Duplicates are rejected rather than replaced; remove the entry first to change its
		// parameters.
		if(contains(textureName)) throw new IllegalArgumentException("Already exists.");
		entries.add(new TextureLibraryEntry(textureName, textureParam));
	}
	
	public boolean remove(String textureName)
	{
		TextureLibraryEntry entry;
		for(Iterator<TextureLibraryEntry> iter = entries.iterator(); iter.hasNext();)
		{
			// textureName must not be null, since equals is called on it; the same holds for
			// getTextureParam and contains.
			if(textureName.equals((entry = iter.next()).textureName))
			{
				entries.remove(entry);
				
				// Returning straight away means the iterator is not advanced after the vector was
				// changed through remove.
				return true;
			}
		}
		
		return false;
	}
	
	public TextureParam getTextureParam(String textureName)
	{
		TextureLibraryEntry entry;
		for(Iterator<TextureLibraryEntry> iter = entries.iterator(); iter.hasNext();)
		{
			if(textureName.equals((entry = iter.next()).textureName))
			{
				return entry.textureParam;
			}
		}
		
		// Null means no entry, and loadTexture then keeps the loader's current default.
		return null;
	}
	
	public int size()
	{
		return entries.size();
	}
	
	/**
	 * The index follows insertion order, from 0 to size()-1.
	 */
	public TextureLibraryEntry getEntry(int index)
	{
		return entries.get(index);
	}
	
	public boolean contains(String textureName)
	{
		for(Iterator<TextureLibraryEntry> iter = entries.iterator(); iter.hasNext();)
		{
			if(textureName.equals(iter.next().textureName))
			{
				return true;
			}
		}
		
		return false;
	}
}
