/*
 * Tests the model and texture libraries keyed by name: a duplicate name is refused, and removing a
 * texture frees its name. It also tests the DOT3 normal map and DUDV map generators on small bump
 * textures built pixel by pixel, and terrain built from a heightmap image. The image checks read
 * single colour channels and compare them with values worked out from the slope.
 */
package org.daldador.model;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.daldador.io.Stream;
import org.daldador.math.Vector3f;
import org.daldador.model.light.Lighting;
import org.daldador.model.material.TextureLibrary;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.util.ModelUtil;
import org.daldador.terrain.Heightmap;
import org.daldador.texture.ITexture;
import org.daldador.texture.TextureParam;
import org.daldador.texture.format.TextureRGB888;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telnotix.ati.DUDVMapGenerator;
import com.telnotix.ati.NormalMapGenerator;

/** Model and texture libraries, normal and distortion maps, terrain. */
class LibrariesAndImagesTest
{
	@Test
	void modelLibraryRefusesADuplicateName()
	{
		ModelLibrary library = new ModelLibrary();
		Model ship = model("ship"), tree = model("tree");
		ModelReaderSettings settings = new ModelReaderSettings();
		library.addModel(ship, settings);
		library.addModel(tree, null);

		// A second model named "ship" throws, and the library keeps its 2 entries.
		assertThrows(IllegalArgumentException.class, () -> library.addModel(model("ship"), null));
		assertEquals(2, library.size());
		assertSame(ship, library.getModel("ship"));
		assertSame(settings, library.getSettings("ship"));
		// A new model that only shares a name with a stored one is not found.
		assertFalse(library.contains(model("tree")));
		assertEquals(List.of("ship", "tree"), library.listNames());
	}

	@Test
	void textureLibraryRefusesADuplicateNameUntilRemoved()
	{
		TextureLibrary library = new TextureLibrary();
		TextureParam first = new TextureParam(), second = new TextureParam();
		library.add("wood.png", first);

		assertThrows(IllegalArgumentException.class, () -> library.add("wood.png", second));
		assertSame(first, library.getTextureParam("wood.png"));
		assertTrue(library.remove("wood.png"));
		// The second remove finds nothing, so it returns false, and the name can be added again.
		assertFalse(library.remove("wood.png"));
		library.add("wood.png", second);
		assertSame(second, library.getTextureParam("wood.png"));
		assertEquals(1, library.size());
	}

	/** An 8 x 5 bump image whose blue channel is the height. */
	private static ITexture bump(int stepX, int stepY)
	{
		// The height x * stepX + y * stepY goes in the blue byte; for bump(20, 0) it reaches 140,
		// which the byte cast keeps as that unsigned bit pattern.
		TextureRGB888 texture = new TextureRGB888(8, 5);
		for(int y = 0; y < 5; y++)
			for(int x = 0; x < 8; x++)
				texture.setColor(x, y, ByteBuffer.wrap(new byte[] {0, 0, (byte) (stepX * x + stepY * y)}));
		return texture;
	}

	private static int channel(ITexture texture, int x, int y, int shift)
	{
		// Shift 16 reads red, 8 green and 0 blue from the packed colour; the mask drops the higher
		// bytes.
		return texture.getColor(0, x, y) >> shift & 0xFF;
	}

	@Test
	void normalAndDistortionMapsFollowTheSlopeOfTheBump()
	{
		ITexture rampX = bump(20, 0);
		// The Sobel gradient of a ramp rising 20 per texel: 4 * (2 * 20) / 255.
		float slope = 160 / 255.0f;
		assertEquals(slope, TextureSobel.sobelX(rampX, 3, 2, (short) 0), 1e-5);
		// Every row of the ramp is the same, so the vertical gradient is 0.
		assertEquals(0, TextureSobel.sobelY(rampX, 3, 2, (short) 0), 1e-5);

		ITexture dot3 = NormalMapGenerator.createDOT3(rampX);
		float l = (float) Math.sqrt(1 + slope * slope);
		// The normal is (-slope, 0, 1) / l mapped from -1..1 to 0..255: red is about 60, green
		// stays 127 for zero, blue is about 235.
		assertEquals((1 - slope / l) / 2 * 255, channel(dot3, 3, 2, 16), 1.0);
		assertEquals(127, channel(dot3, 3, 2, 8));
		assertEquals((1 + 1 / l) / 2 * 255, channel(dot3, 3, 2, 0), 1.0);
		// The image tiles: at x = 0 the left neighbour is x = 7, far higher, so the normal turns the other way.
		assertTrue(channel(dot3, 0, 2, 16) > 128);

		ITexture dudv = DUDVMapGenerator.createDUDV(rampX);
		// -slope / l * 127 is about -67.5; it truncates to -67, which is stored as the unsigned
		// byte 189.
		assertEquals((byte) (-slope / l * 127) & 0xFF, channel(dudv, 3, 2, 16));
		assertEquals(0, channel(dudv, 3, 2, 8));
		assertEquals(0, channel(dudv, 3, 2, 0));

		// Heights rising with the row: the green channel points up the texture.
		assertTrue(channel(NormalMapGenerator.createDOT3(bump(0, 20)), 3, 2, 8) > 128);
		ITexture flat = NormalMapGenerator.createDOT3(bump(0, 0));
		// A flat image gives the normal (0, 0, 1): red and green 127, blue 255, and the top byte
		// 255.
		assertEquals(0xFF7F7FFF, flat.getColor(0, 4, 4));
	}

	@Test
	void terrainIsAGridOfTwoTrianglesPerCell(@TempDir Path dir) throws Exception
	{
		// 3 columns, 2 rows; grey 0, 51, 102 / 153, 204, 255 give heights 0 to 10.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < 6; i++)
			image.setRGB(i % 3, i / 3, 0x010101 * (51 * i));
		File file = dir.resolve("height.png").toFile();
		ImageIO.write(image, "png", file);

		// Heights 0 to 10 across the grey range, so grey 51 gives 2 and 255 gives 10.
		Heightmap heightmap = new Heightmap(new Stream(file.getPath()), 0, 10);
		Model terrain = new Model(null);
		ModelUtil.createTerrain(terrain, heightmap);

		assertEquals("Terrain", terrain.name);
		Mesh mesh = terrain.meshes.get(0);
		assertEquals(6, mesh.vertices.length);
		assertEquals(4, mesh.faces.length);
		// Vertex index is row * 3 + column and its position is (column, height, row): vertex 1 is
		// column 1, row 0, height 2, and vertex 5 is column 2, row 1, height 10.
		assertVec(1, 2, 0, mesh.vertices[1]);
		assertVec(2, 10, 1, mesh.vertices[5]);
		// u is column / 2, so column 1 gives 0.5; row 1, the last row, has v 0.
		assertEquals(0.5f, mesh.texCoords[1].getX(), 1e-6);
		assertEquals(0, mesh.texCoords[4].getY(), 1e-6);
		// Cell (0, 0) splits into faces {0, 3, 1} and {3, 4, 1}, and the next cell starts with {1,
		// 4, 2}; 2 cells times 2 give 4 faces.
		assertArrayEquals(new int[] {0, 3, 1}, mesh.faces[0].vertexId);
		assertArrayEquals(new int[] {3, 4, 1}, mesh.faces[1].vertexId);
		assertArrayEquals(new int[] {1, 4, 2}, mesh.faces[2].vertexId);

		Lighting.computeNormals(terrain, Lighting.LightingMode.PER_FACE);
		// Per-face normals with a positive Y show that the face winding points every face upward.
		for(Vector3f n : mesh.normals)
			assertTrue(n.getY() > 0, "faces look up: " + n);
	}
}
