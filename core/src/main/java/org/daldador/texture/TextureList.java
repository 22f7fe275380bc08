package org.daldador.texture;

import java.io.IOException;
import java.util.HashMap;

import org.daldador.io.Stream;

/**
 * Loaded textures keyed by the name they were asked for; the GPU work is left to the
 * ITextureLoader.
 */
public class TextureList extends HashMap<String, TextureID>
{
	/**
	 * The loader is transient, so a deserialized list has a null loader until a subclass sets it
	 * again.
	 */
	private static final long serialVersionUID = 259L;

	protected transient ITextureLoader textureLoader;


	public TextureList(ITextureLoader textureLoader)
	{
		this.textureLoader = textureLoader;
	}

	public ITextureLoader getTextureLoader()
	{
		return textureLoader;
	}

	/**
	 * A name already loaded is returned from the list whatever the folder. Otherwise the images
	 * are read and handed to loadTextures, and the result is kept under name. Returns null when
	 * the file cannot be read or the loader fails.
	 */
	public TextureID loadTexture(String folder, String name)
	{
		TextureID texture = get(name);
		if(texture != null) return texture;

		ITexture[] images = loadPictures(folder, name);
		if(images == null) return null;
		texture = loadTextures(images, name);
		// Failures are not stored, so a later call with the same name reads the file again.
		if(texture != null) put(name, texture);
		return texture;
	}

	/**
	 * Reads the one image of path/filename; null when it is missing or cannot be decoded.
	 */
	protected ITexture[] loadPictures(String path, String filename)
	{
		try
		{
			// Always a single image; a subclass can override this to return six cube map faces.
			return new ITexture[] {new TextureReader().read(new Stream(path, filename))};
		}
		catch(IOException e)
		{
			// Read and decode errors are reported only as null.
			return null;
		}
	}

	protected TextureID loadTextures(ITexture[] images, String textureName)
	{
		return textureLoader.load(textureName, images);
	}

	/**
	 * Releases every texture through the loader and empties the list.
	 */
	public void unloadAll()
	{
		for(TextureID texture : values())
		{
			textureLoader.unload(texture);
		}
		// Cleared after the loop; removing entries while iterating values would throw
		// ConcurrentModificationException.
		clear();
	}
}
