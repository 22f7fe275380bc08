/*
 * Tests the heightmap reader by writing a 3x3 PNG into a temporary folder and reading it back
 * through the model reader plugins. writeImage fixes the grey levels and the settings (height 10,
 * scale 2). Each test then checks the result against GREY: the vertex positions, two triangles per
 * cell, the terrain material and the texture search paths. The third test writes a single-channel
 * grey image over the same file to check that the reader takes the raw sample.
 */
package org.daldador.model.reader.heightmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeightmapReaderTest
{
	/** Grey levels of the 3x3 image, [row][column] */
	private static final int[][] GREY = {{0, 51, 102}, {153, 204, 255}, {255, 0, 51}};

	@TempDir
	Path dir;

	private ModelReaderSettings writeImage() throws IOException
	{
		// With TYPE_INT_RGB, multiplying the grey level by 0x010101 puts the same byte in red,
		// green and blue, so 51 becomes 0x333333.
		BufferedImage image = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
		for(int row = 0; row < 3; row++)
			for(int column = 0; column < 3; column++)
				image.setRGB(column, row, GREY[row][column] * 0x010101);
		// The file name must match settings.modelName below; readsGreyImageByItsSamples writes
		// over this same file after the method returns.
		ImageIO.write(image, "png", dir.resolve("hills.png").toFile());

		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = dir.toString();
		settings.modelName = "hills.png";
		settings.height = 10.0f;
		settings.scale = 2.0f;
		return settings;
	}

	@Test
	void readsImageAsTexturedTerrain() throws IOException
	{
		ModelReaderSettings settings = writeImage();
		settings.textureFolder = "textures";
		settings.textureName = "grass.png";
		MediaManager medias = new MediaManager();
		Model model = new Model(medias);

		ModelEngine.MODELREADER_PLUGINS.read(model, settings);

		assertEquals(1, model.meshes.size());
		Mesh mesh = model.meshes.get(0);
		// one vertex per pixel: x and z from column and row spaced by settings.scale, y from the grey level
		assertEquals(9, mesh.vertices.length);
		for(int row = 0; row < 3; row++)
			for(int column = 0; column < 3; column++)
			{
				Vector3f vertex = mesh.vertices[row * 3 + column];
				// Example: row 1, column 0 has grey 153, so vertex 3 is expected at (0, 153 / 255
				// * 10 = 6, 1 * 2 = 2).
				assertArrayEquals(new float[] {column * 2.0f, GREY[row][column] / 255.0f * 10.0f, row * 2.0f},
						new float[] {vertex.getX(), vertex.getY(), vertex.getZ()}, 1e-5f);
			}
		// two triangles per cell, texture coordinates indexed like the positions
		assertEquals(8, mesh.faces.length);
		// 3x3 vertices make 2x2 cells; the first cell's triangles use the row-major ids 0, 1, 3
		// and 4, as in row * 3 + column.
		assertArrayEquals(new int[] {0, 3, 1}, mesh.faces[0].vertexId);
		assertArrayEquals(new int[] {3, 4, 1}, mesh.faces[1].vertexId);
		// assertSame rather than assertArrayEquals: one array serves as both index lists of the
		// face.
		assertSame(mesh.faces[0].vertexId, mesh.faces[0].texCoordsId);
		assertEquals(9, mesh.texCoords.length);

		assertEquals(1, model.materials.size());
		Material material = model.materials.get(0);
		assertEquals("terrain", material.name);
		assertEquals("grass.png", material.maps.get(Map.MapType.DIFFUSE).mapName);
		assertEquals(0, mesh.materialId);
		assertTrue(model.isCullBackFace());
		// The model folder comes first, then the texture folder from the settings.
		assertEquals(List.of(dir.toString(), "textures"), medias.texturePaths);
	}

	@Test
	void withoutTextureNameTheTerrainHasNoMaterial() throws IOException
	{
		// A null media manager is enough when the settings name no texture.
		Model model = new Model(null);

		ModelEngine.MODELREADER_PLUGINS.read(model, writeImage());

		assertEquals(8, model.meshes.get(0).faces.length);
		assertEquals(0, model.materials.size());
		// -1 marks a mesh with no material.
		assertEquals(-1, model.meshes.get(0).materialId);
	}

	@Test
	void readsGreyImageByItsSamples() throws IOException
	{
		ModelReaderSettings settings = writeImage();
		// TYPE_BYTE_GRAY holds one sample per pixel, and setting it through the raster stores
		// exactly the GREY value.
		BufferedImage image = new BufferedImage(3, 3, BufferedImage.TYPE_BYTE_GRAY);
		for(int row = 0; row < 3; row++)
			for(int column = 0; column < 3; column++)
				image.getRaster().setSample(column, row, 0, GREY[row][column]);
		ImageIO.write(image, "png", dir.resolve("hills.png").toFile());
		Model model = new Model(null);

		ModelEngine.MODELREADER_PLUGINS.read(model, settings);

		// the grey level itself, not its conversion to sRGB (51 read as 124)
		for(int row = 0; row < 3; row++)
			for(int column = 0; column < 3; column++)
				assertEquals(GREY[row][column] / 255.0f * 10.0f, model.meshes.get(0).vertices[row * 3 + column].getY(), 1e-5f);
	}
}
