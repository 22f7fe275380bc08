package com.telnotix.ati;

import java.nio.ByteBuffer;

import org.daldador.math.InlineMath;
import org.daldador.model.TextureSobel;
import org.daldador.texture.ITexture;
import org.daldador.texture.format.TextureRGB888;

/**
 * Generate a distortion vector (DUDV) texture from a bump texture.<br>
 * The red and green channels hold the signed shift, the blue channel is 0.
 */
public class DUDVMapGenerator {

	/**
	 * Create a DUDV texture map from a bump texture
	 * 
	 * @param texture the bump texture
	 * @return the DUDV texture
	 */
	public static ITexture createDUDV(ITexture texture) {
		int width = texture.getWidth();
		int height = texture.getHeight();

		ITexture out = new TextureRGB888(width, height);

		// One buffer is reused for every texel; setColor reads it through a fresh wrap on each
		// call.
		byte[] colors = new byte[3];

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				// Sobel gradients of the bump texture
				float normalX = TextureSobel.sobelX(texture, x, y,
						(short) 0);
				float normalY = TextureSobel.sobelY(texture, x, y,
						(short) 0);

				normalX = -normalX;
				normalY = -normalY;

				float l2 = normalX * normalX + normalY * normalY + 1.0f;
				// Normalizing (-dx, -dy, 1) keeps each component in [-1, 1], e.g. gradient (1, 0)
				// gives x = -1/sqrt(2), about -0.707.
				float l = 1.0f / InlineMath.sqrt(l2);

				normalX = normalX * l;
				normalY = normalY * l;

				// Signed shift stored in red and green
				byte r = (byte) (normalX * 127.0f);
				// The cast truncates toward zero, so -0.707 becomes -89 stored as a signed byte.
				byte g = (byte) (normalY * 127.0f);
				byte b = 0x0;

				colors[0] = r;
				colors[1] = g;
				colors[2] = b;
				out.setColor(x, y, ByteBuffer.wrap(colors));
			}
		return out;
	}

}
