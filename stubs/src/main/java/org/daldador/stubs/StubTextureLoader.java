package org.daldador.stubs;

import java.util.ArrayList;
import java.util.List;

import org.daldador.texture.ITexture;
import org.daldador.texture.ITextureLoader;
import org.daldador.texture.TextureID;
import org.daldador.texture.TextureParam;

/**
 * Stand-in for the GPU texture loader of the OpenGL host, which is not rebuilt here. No texture
 * is made: load hands out a TextureID named after the texture and records what it was given.
 */
public class StubTextureLoader implements ITextureLoader
{
	/** The images of each load, in call order. */
	public final List<ITexture[]> images = new ArrayList<ITexture[]>();
	/** The parameters of each load, in call order. */
	public final List<TextureParam> params = new ArrayList<TextureParam>();
	/** The textures passed to unload, in call order. */
	public final List<TextureID> unloaded = new ArrayList<TextureID>();

	private TextureParam defaultTextureParam = new TextureParam();
	private TextureParam lastTextureParam = null;


	public TextureParam getDefaultTextureParam()
	{
		return defaultTextureParam;
	}

	public void setDefaultTextureParam(TextureParam textureParam)
	{
		defaultTextureParam = textureParam;
	}

	/**
	 * Null before the first load.
	 */
	public TextureParam getLastTextureParam()
	{
		return lastTextureParam;
	}

	public TextureID load(String textureName, ITexture[] images)
	{
		lastTextureParam = defaultTextureParam.clone();
		this.images.add(images);
		params.add(lastTextureParam);
		return new TextureID(textureName);
	}

	public void unload(TextureID texture)
	{
		unloaded.add(texture);
	}
}
