package org.daldador.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.daldador.io.Stream;
import org.daldador.texture.format.TextureRGB888;

/**
 * Reads PNG, JPEG, BMP and GIF images through the JDK's ImageIO, and TGA through the TGA plug-in
 * that the TwelveMonkeys imageio-tga package registers with ImageIO.
 */
public class TextureReader
{
	/**
	 * Lower case only; isSupported lowers the extension first, so "PNG" and "Jpg" match too.
	 */
	private static final String[] EXTENSIONS = {"png", "jpg", "jpeg", "bmp", "gif", "tga"};


	/**
	 * Decided by the file extension alone, so the file need not exist.
	 */
	public boolean isSupported(Stream stream)
	{
		String extension = stream.extensionOf().toLowerCase(Locale.ROOT);
		for(String supported : EXTENSIONS)
		{
			if(supported.equals(extension)) return true;
		}
		return false;
	}

	/**
	 * Decodes the image into an RGB image of the same size; alpha is dropped. Throws IOException
	 * when the file cannot be opened or no reader understands it.
	 */
	public ITexture read(Stream stream) throws IOException
	{
		BufferedImage image;
		// try-with-resources closes the stream even when decoding throws.
		try(InputStream in = stream.openStream())
		{
			// ImageIO.read returns null, not an exception, when no registered reader accepts the
			// data.
			image = ImageIO.read(in);
		}
		if(image == null) throw new IOException("Unsupported image format");

		int width = image.getWidth();
		int height = image.getHeight();
		TextureRGB888 texture = new TextureRGB888(width, height);
		// One reused 3-byte buffer; absolute puts leave its position at 0, which setColor reads
		// from.
		ByteBuffer rgb = ByteBuffer.allocate(3);
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				// Gray images take the raw raster sample, repeated into R, G and B (0x80 gives
				// 0x808080), rather than getRGB's converted value.
				int argb = image.getType() == BufferedImage.TYPE_BYTE_GRAY ? image.getRaster().getSample(x, y, 0) * 0x010101 : image.getRGB(x, y);
				// The shifts keep the low 24 bits, so alpha in the top byte is dropped.
				rgb.put(0, (byte)(argb >> 16));
				rgb.put(1, (byte)(argb >> 8));
				rgb.put(2, (byte)argb);
				texture.setColor(x, y, rgb);
			}
		}
		return texture;
	}
}
