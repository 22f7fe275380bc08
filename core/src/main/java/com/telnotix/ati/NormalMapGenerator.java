/*
 * Builds an RGB888 normal map the same size as the bump texture. For each pixel it takes the Sobel
 * gradients, forms the vector (-gx, -gy, 1), normalizes it and packs its x, y and z into the red,
 * green and blue bytes.
 */
package com.telnotix.ati;

import java.nio.ByteBuffer;

import org.daldador.math.InlineMath;
import org.daldador.model.TextureSobel;
import org.daldador.texture.ITexture;
import org.daldador.texture.format.TextureRGB888;

/**
 * Generate DOT3 normal map as an RGB texture
 */
public class NormalMapGenerator {

	/** Create a DOT3 normal map from a bump texture */
	public static ITexture createDOT3(ITexture texture) {
		int width = texture.getWidth();
		int height = texture.getHeight();

		ITexture out = new TextureRGB888(width, height);

		byte[] colors = new byte[3];

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				float normalX = TextureSobel.sobelX(texture, x, y,
						(short) 0);
				float normalY = TextureSobel.sobelY(texture, x, y,
						(short) 0);

				float normalZ = 0.0f;

				normalX = -normalX;
				normalY = -normalY;

				// l is the reciprocal length of (-gx, -gy, 1), so it is also the normalized z; a
				// flat pixel with gx = gy = 0 gives l = 1 and the normal (0, 0, 1).
				float l2 = normalX * normalX + normalY * normalY + 1.0f;
				float l = 1.0f / InlineMath.sqrt(l2);

				normalX = normalX * l;
				normalY = normalY * l;
				normalZ = l;

				// Normal components stored in RGB
				colors[0] = TextureSobel.toByte(normalX);
				colors[1] = TextureSobel.toByte(normalY);
				colors[2] = TextureSobel.toByte(normalZ);
				out.setColor(x, y, ByteBuffer.wrap(colors));
			}
		return out;
	}
}
