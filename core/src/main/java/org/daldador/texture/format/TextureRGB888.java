package org.daldador.texture.format;

import java.nio.ByteBuffer;

import org.daldador.texture.ITexture;

/**
 * Three bytes per texel (R, G, B), rows from y = 0 on, a single level and no alpha: getColor
 * always reports alpha 0xFF.
 */
public class TextureRGB888 implements ITexture
{
	private final int width;
	private final int height;
	private final byte[] data;


	/**
	 * A black image.
	 */
	public TextureRGB888(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.data = new byte[width * height * 3];
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getColor(int level, int x, int y)
	{
		if(level != 0) throw new IllegalArgumentException("Only level 0 exists: " + level);
		int i = index(x, y);
		// Bytes 0x12, 0x34, 0x56 give 0xFF123456.
		return 0xFF000000 | (data[i] & 0xFF) << 16 | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF);
	}

	public void setColor(int x, int y, ByteBuffer rgb)
	{
		int i = index(x, y);
		// Absolute gets from the buffer's position, so the position is left unchanged.
		int p = rgb.position();
		data[i] = rgb.get(p);
		data[i + 1] = rgb.get(p + 1);
		data[i + 2] = rgb.get(p + 2);
	}

	private int index(int x, int y)
	{
		// Each coordinate is checked on its own, so an x past the row cannot spill into the next
		// row.
		if(x < 0 || x >= width || y < 0 || y >= height)
			throw new IndexOutOfBoundsException("Texel (" + x + ", " + y + ") outside " + width + "x" + height);
		// Row-major: texel (2, 1) of a 4-wide image starts at byte (1 * 4 + 2) * 3 = 18.
		return (y * width + x) * 3;
	}
}
