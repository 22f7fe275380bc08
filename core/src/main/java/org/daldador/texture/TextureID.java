package org.daldador.texture;

/**
 * A texture made on the GPU by an ITextureLoader.
 */
public class TextureID
{
	/**
	 * Fixed at construction; TextureList keys entries by the requested name instead.
	 */
	private final String name;
	/** True when the texture has an alpha channel; set by the loader. */
	public boolean alpha = false;


	public TextureID(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
