package org.daldador.model.xml;

import org.daldador.texture.TextureParam;

/**
 * XMLTexture
 * => A named texture with its load parameters
 */
public class XMLTexture
{
	public final String name;
	public final TextureParam textureParam;


	/**
	 * Both fields are final, but the TextureParam they hold can still be changed.
	 */
	public XMLTexture(String name, TextureParam textureParam)
	{
		this.name = name;
		this.textureParam = textureParam;
	}
}
