package org.daldador.texture;

import java.nio.ByteBuffer;

/**
 * An image held in memory, texel by texel; x runs from 0 to width-1 and y from 0 to height-1.
 */
public interface ITexture
{
	/**
	 * Heightmap takes its column count from this and its row count from getHeight.
	 */
	public int getWidth();

	public int getHeight();

	/**
	 * Packed ARGB (0xAARRGGBB) of the texel at (x, y) of the given mip level.
	 */
	public int getColor(int level, int x, int y);

	/**
	 * Stores the three bytes R, G, B found from the buffer's position on; the buffer itself is
	 * left unchanged.
	 */
	public void setColor(int x, int y, ByteBuffer rgb);
}
