/*
 * Estimates a texture's image gradient with 3x3 Sobel kernels, using the low 8 bits of each sample
 * scaled to [0, 1] and wrapping at the edges, and packs a value in [-1, 1] into a byte.
 */
package org.daldador.model;

import org.daldador.texture.ITexture;

public final class TextureSobel
{
	/**SobelX**/
	public static float sobelX(final ITexture texture, final int x, final int y, short column)
	{
		int width = texture.getWidth();
		int height = texture.getHeight();
		
		// Adding width before the modulo keeps the left neighbour in range at x = 0: with width 64
		// it reads column 63. This assumes 0 <= x < width.
		int a = texture.getColor(0, (x-1+width)%width,  (y-1+height)%height)  & 0x000000FF;
		int b = texture.getColor(0, (x-1+width)%width,  y%height)  & 0x000000FF;
		int c = texture.getColor(0, (x-1+width)%width,  (y+1)%height)  & 0x000000FF;
		int d = texture.getColor(0, (x+1)%width,  (y-1+height)%height)  & 0x000000FF;
		int e = texture.getColor(0, (x+1)%width,  y%height)  & 0x000000FF;
		int f = texture.getColor(0, (x+1)%width,  (y+1)%height)  & 0x000000FF;
		
		// The left column weighs -1, -2, -1 and the right +1, +2, +1, so the result lies in [-4,
		// 4] and is positive when the right side is brighter.
		return -a/255.0f + -2*b/255.0f + -c/255.0f + d/255.0f + 2*e/255.0f + f/255.0f;
	}
	
	/**SobelY**/
	public static float sobelY(final ITexture texture, final int x, final int y, short column)
	{
		int width = texture.getWidth();
		int height = texture.getHeight();
		
		int a = texture.getColor(0, (x-1+width)%width, (y+1)%height)  & 0x000000FF;
		int b = texture.getColor(0,       x%width, (y+1)%height)  & 0x000000FF;
		int c = texture.getColor(0, (x+1)%width, (y+1)%height)  & 0x000000FF;
		int d = texture.getColor(0, (x-1+width)%width, (y-1+height)%height)  & 0x000000FF;
		int e = texture.getColor(0,       x%width, (y-1+height)%height)  & 0x000000FF;
		int f = texture.getColor(0, (x+1)%width, (y-1+height)%height)  & 0x000000FF;
		
		// The y+1 row is subtracted and the y-1 row added, so a brighter y-1 row gives a positive
		// value.
		return -a/255.0f + -2*b/255.0f + -c/255.0f + d/255.0f + 2*e/255.0f + f/255.0f;
	}
	
	/**Converts a float in [-1, 1] to a byte.**/
	public static byte toByte(final float f)
	{
		// Maps -1 to 0, 0 to 127 and 1 to 255, which reads as -1 in a signed byte. The input is
		// expected in [-1, 1].
		return (byte)((((f+1.0f)/2.0f)*255));
	}
	
	/**Do not allow an instance of TextureSobel**/
	TextureSobel(){}

}
