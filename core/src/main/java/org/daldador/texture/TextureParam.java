package org.daldador.texture;

/**
 * How a texture is made on the GPU. The ints hold OpenGL enum values; the defaults are a 2D
 * texture, linear filtering, repeat wrapping and no mipmaps.
 */
public class TextureParam implements Cloneable
{
	public boolean mipmap = false;
	/** GL_LINEAR */
	public int minFilter = 0x2601;
	/** GL_LINEAR */
	public int magFilter = 0x2601;
	/** GL_REPEAT */
	public int wrapS = 0x2901;
	/** GL_REPEAT */
	public int wrapT = 0x2901;
	/** GL_TEXTURE_2D */
	public int target = 0x0DE1;


	/**
	 * A shallow copy is a full copy here, since every field is a primitive.
	 */
	@Override
	public TextureParam clone()
	{
		try
		{
			return (TextureParam)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// This cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
