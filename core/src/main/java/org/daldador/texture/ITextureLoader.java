package org.daldador.texture;

/**
 * Makes GPU textures from images; implemented by the rendering host.
 */
public interface ITextureLoader
{
	public TextureParam getDefaultTextureParam();

	/**
	 * Affects later load calls, which use the default parameters.
	 */
	public void setDefaultTextureParam(TextureParam textureParam);

	/**
	 * The parameters the last call to load actually used.
	 */
	public TextureParam getLastTextureParam();

	/**
	 * Makes a texture named textureName from one image, or from six cube map faces, with the
	 * default parameters. Returns null on failure.
	 */
	public TextureID load(String textureName, ITexture[] images);

	/**
	 * Releases a texture made by load.
	 */
	public void unload(TextureID texture);
}
