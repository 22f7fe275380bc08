/*
 * Tests the MD2 reader on a file built byte by byte and written little-endian to a temporary
 * folder. The file holds a header, one skin name, four texture coordinates, two triangles and
 * three frames. Each test reads it with its own version, animated flag and texture name. It then
 * checks one of these: the frame meshes with their reversed winding and texture coordinates, the
 * skin material, the animations grouped by frame name and their playback, a replacement texture,
 * or the rejection of version 7.
 */
package org.daldador.model.reader.md2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD2ReaderTest
{
	@TempDir
	Path dir;

	private static final String[] FRAME_NAMES = {"stand01", "stand02", "run01"};

	/**
	 * A quad of two triangles over 4 vertices on a 64x32 skin. Frame f has scale (1, 2, 3) and
	 * translate (10f, 20f, 30f); the packed bytes of vertex k are (k, k+1, k+2).
	 */
	private Model read(int version, boolean animated, String textureName) throws IOException
	{
		// frameSize is 40 bytes (scale, translate and a 16-byte name) plus 4 bytes per vertex, so
		// 56 here; ofsSkins 68 follows the 17 four-byte header words.
		int nv = 4, nst = 4, ntri = 2, frameSize = 40 + nv * 4, ofsSkins = 68, ofsSt = ofsSkins + 64;
		// The sections follow one another: skin at 68, texture coordinates at 132, triangles at
		// 148, frames at 172, end at 340.
		int ofsTris = ofsSt + nst * 4, ofsFrames = ofsTris + ntri * 12, ofsEnd = ofsFrames + 3 * frameSize;
		ByteBuffer b = ByteBuffer.allocate(ofsEnd).order(ByteOrder.LITTLE_ENDIAN);
		// Header order: identifier, version, skin width 64 and height 32, frame size, then the
		// counts of skins, vertices, texture coordinates, triangles, GL commands and frames, then
		// the offsets, with the GL command offset set to the end.
		for(int v : new int[]{0x32504449, version, 64, 32, frameSize, 1, nv, nst, ntri, 0, 3, ofsSkins, ofsSt, ofsTris, ofsFrames, ofsEnd, ofsEnd})
			b.putInt(v);
		b.put(name("models/knight/knight.pcx", 64));
		// Texture coordinates in skin pixels: (0,0), (32,0), (32,16), (0,16).
		for(short s : new short[]{0, 0, 32, 0, 32, 16, 0, 16})
			b.putShort(s);
		// Each triangle is three vertex ids followed by three texture coordinate ids, here 0,1,2
		// and 0,2,3.
		for(short s : new short[]{0, 1, 2, 0, 1, 2, 0, 2, 3, 0, 2, 3})
			b.putShort(s);
		for(int f = 0; f < 3; f++)
		{
			b.putFloat(1).putFloat(2).putFloat(3).putFloat(10 * f).putFloat(20 * f).putFloat(30 * f);
			b.put(name(FRAME_NAMES[f], 16));
			// The fourth byte of each packed vertex is a normal index, left at 0.
			for(int k = 0; k < nv; k++)
				b.put((byte) k).put((byte) (k + 1)).put((byte) (k + 2)).put((byte) 0);
		}
		Files.write(dir.resolve("knight.md2"), b.array());

		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = dir.toString();
		settings.modelName = "knight.md2";
		settings.animated = animated;
		settings.textureName = textureName;
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		return model;
	}

	private static byte[] name(String s, int length)
	{
		return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), length);
	}

	/** MD2 (x, y, z) = bytes * scale + translate, turned to (x, z, -y). */
	private static Vector3f expected(int frame, int k)
	{
		// Example: frame 1, vertex 2 gives MD2 (12, 26, 42), returned as (12, 42, -26).
		return new Vector3f(k * 1 + 10 * frame, (k + 2) * 3 + 30 * frame, -((k + 1) * 2 + 20 * frame));
	}

	@Test
	void animatedReadGivesOneFramesMeshWithAnimationsByFrameName() throws IOException
	{
		Model model = read(8, true, null);

		assertEquals(1, model.meshes.size());
		Mesh morph = model.meshes.get(0);
		assertEquals("morph", morph.name);
		assertEquals(Mesh.MeshType.FRAMES, morph.type);
		assertNull(morph.vertices);
		assertNull(morph.faces);
		assertEquals(3, morph.childs.size());
		for(int f = 0; f < 3; f++)
		{
			Mesh frame = morph.childs.get(f);
			assertEquals(Mesh.MeshType.MESH, frame.type);
			assertEquals(0, frame.materialId);
			// All frames share one texture coordinate array.
			assertSame(morph.childs.get(0).texCoords, frame.texCoords);
			assertEquals(2, frame.faces.length);
			for(int k = 0; k < 4; k++)
				assertEquals(expected(f, k), frame.vertices[k], "frame " + f + " vertex " + k);
		}
		assertEquals(0, morph.materialId);

		// Winding reversed, each corner keeping its texture coordinate: s/width, 1 - t/height.
		Mesh frame1 = morph.childs.get(1);
		assertArrayEquals(new int[]{0, 2, 1}, frame1.faces[0].vertexId);
		assertArrayEquals(new int[]{0, 2, 1}, frame1.faces[0].texCoordsId);
		assertEquals(0.5f, frame1.texCoords[2].getX());
		// Coordinate 2 is (32,16): 32/64 = 0.5 and 1 - 16/32 = 0.5.
		assertEquals(0.5f, frame1.texCoords[2].getY());

		assertEquals(1, model.materials.size());
		assertEquals("knight", model.materials.get(0).name);
		// The skin path is kept only by its file name, and the material name drops the extension.
		assertEquals("knight.pcx", model.materials.get(0).maps.get(Map.MapType.DIFFUSE).mapName);

		assertEquals(2, model.animations.size());
		Animation stand = model.animations.get(0), run = model.animations.get(1);
		// stand01 and stand02 make stand over frames 0..1, and run01 makes run over frame 2 alone.
		assertEquals("stand", stand.name);
		assertEquals(0, stand.start);
		assertEquals(1, stand.end);
		assertEquals("run", run.name);
		assertEquals(2, run.start);
		assertEquals(2, run.end);
		assertEquals(5, stand.fps);
		assertEquals(Animation.AnimationType.KeyFrame, stand.type);

		// The first animation is selected and plays at 5 frames per second.
		assertEquals(0, model.animState.getCurrentAnim());
		assertEquals(0, model.animState.getCurrent());
		// 200 ms at 5 fps is one frame; from frame 1 the next frame wraps back to 0, the start of
		// stand, since stand ends at 1.
		assertTrue(model.update(200));
		assertEquals(1, model.animState.getCurrent());
		assertEquals(0, model.animState.getNext());
	}

	@Test
	void withoutAnimatedOnlyFrameZeroIsReadAsAPlainMesh() throws IOException
	{
		Model model = read(8, false, null);

		Mesh mesh = model.meshes.get(0);
		assertEquals(Mesh.MeshType.MESH, mesh.type);
		assertEquals(0, mesh.childs.size());
		assertEquals(0, mesh.materialId);
		for(int k = 0; k < 4; k++)
			assertEquals(expected(0, k), mesh.vertices[k]);
		assertEquals(0, model.animations.size());
		// A read without animation leaves no animation state at all.
		assertNull(model.animState);
	}

	@Test
	void textureNameReplacesTheSkinOnEveryFrame() throws IOException
	{
		Model model = read(8, true, "red.tga");

		// The skin's material stays at index 0, and the texture name adds a second material at
		// index 1.
		assertEquals(2, model.materials.size());
		assertEquals("red", model.materials.get(1).name);
		assertEquals("red.tga", model.materials.get(1).maps.get(Map.MapType.DIFFUSE).mapName);
		Mesh morph = model.meshes.get(0);
		assertEquals(1, morph.materialId);
		for(Mesh frame : morph.childs)
			assertEquals(1, frame.materialId);
	}

	@Test
	void versionOtherThan8IsRejected()
	{
		// Version 7 is the only change from the readable file.
		assertThrows(ModelReaderException.class, () -> read(7, true, null));
	}
}
