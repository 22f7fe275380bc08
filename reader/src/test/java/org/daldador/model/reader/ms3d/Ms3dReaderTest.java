package org.daldador.model.reader.ms3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ms3dReaderTest
{
	@TempDir
	Path dir;

	/** Little-endian MS3D writer: fixed-size zero-padded names, U16 counts. */
	private static final class Ms3dWriter
	{
		/**
		 * The buffer is fixed at 4096 bytes; writing more throws BufferOverflowException.
		 */
		final ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

		Ms3dWriter bytes(int... values) { for(int v : values) out.put((byte) v); return this; }
		Ms3dWriter u16(int... values) { for(int v : values) out.putShort((short) v); return this; }
		Ms3dWriter i32(int v) { out.putInt(v); return this; }
		Ms3dWriter floats(float... values) { for(float v : values) out.putFloat(v); return this; }
		Ms3dWriter name(String s, int size)
		{
			byte[] field = new byte[size];
			byte[] text = s.getBytes(StandardCharsets.ISO_8859_1);
			// Shorter text leaves zero bytes to the end of the field; text longer than size throws
			// here.
			System.arraycopy(text, 0, field, 0, text.length);
			out.put(field);
			return this;
		}
		/**
		 * Ten signature bytes, then the version as an int; the reader accepts 4 and rejects 3.
		 */
		Ms3dWriter header(int version) { out.put("MS3D000000".getBytes(StandardCharsets.ISO_8859_1)); return i32(version); }
		/**
		 * Flags, position, joint index (255 for none) and a reference count of 1.
		 */
		Ms3dWriter vertex(float x, float y, float z, int bone) { return bytes(0).floats(x, y, z).bytes(bone, 1); }
		/**
		 * Flags and the three indices, then 15 zero floats for the corner normals, s and t,
		 * smoothing group 1 and group index 0.
		 */
		Ms3dWriter triangle(int a, int b, int c) { return u16(0, a, b, c).floats(new float[15]).bytes(1, 0); }
		Ms3dWriter joint(String name, String parent, float x, float y, float z)
		{
			// Flags, name, parent name, rotation, then position; the two U16 key counts follow.
			return bytes(0).name(name, 32).name(parent, 32).floats(0, 0, 0).floats(x, y, z);
		}

		ModelReaderSettings save(Path dir, String name) throws IOException
		{
			// Only the bytes written so far go to the file, not the whole buffer.
			Files.write(dir.resolve(name), java.util.Arrays.copyOf(out.array(), out.position()));
			ModelReaderSettings settings = new ModelReaderSettings();
			settings.modelFolder = dir.toString();
			settings.modelName = name;
			return settings;
		}
	}

	/**
	 * Four vertices: 0 on the hip, 1 and 2 on the knee, 3 on no joint; group "body" (triangle 0,
	 * material 0) and "cap" (triangle 1, no material); the knee, at (1, 0, 0) from the hip, has
	 * keys at frames 1 and 2 (times 0.1 and 0.2 at 10 fps), the second turning it 90 degrees about
	 * Z and moving it by (0, 0, 1).
	 */
	private ModelReaderSettings writeKnee() throws IOException
	{
		Ms3dWriter w = new Ms3dWriter().header(4);
		w.u16(4).vertex(0, 0, 0, 0).vertex(1, 0, 0, 1).vertex(0, 1, 0, 1).vertex(0, 0, 1, 255);
		w.u16(2).triangle(0, 1, 2).triangle(0, 2, 3);
		// Each group: flags, name, triangle count and indices, then a material index; 255 gives
		// "cap" none.
		w.u16(2).bytes(0).name("body", 32).u16(1, 0).bytes(0).bytes(0).name("cap", 32).u16(1, 1).bytes(255);
		// Ambient, diffuse, specular and emissive colours, then shininess 8, transparency 0.25,
		// mode, texture and alpha map names.
		w.u16(1).name("skin", 32).floats(0.2f, 0.2f, 0.2f, 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1).floats(8, 0.25f)
				.bytes(0).name("skin.bmp", 128).name("", 128);
		// 10 fps, current time 0, 3 frames in all.
		w.floats(10, 0).i32(3);
		// The hip has no keys, so it keeps its bind pose in every frame.
		w.u16(2).joint("hip", "", 0, 0, 0).u16(0, 0);
		w.joint("knee", "hip", 1, 0, 0).u16(2, 2);
		// Rotation keys: time, then angles about X, Y and Z.
		w.floats(0.1f, 0, 0, 0).floats(0.2f, 0, 0, (float) (Math.PI / 2));
		// Position keys: time, then the offset.
		w.floats(0.1f, 0, 0, 0).floats(0.2f, 0, 0, 1);
		return w.save(dir, "knee.ms3d");
	}

	private static void assertVector(float x, float y, float z, Vector3f v)
	{
		assertEquals(x, v.getX(), 1e-5f, "x of " + v);
		assertEquals(y, v.getY(), 1e-5f, "y of " + v);
		assertEquals(z, v.getZ(), 1e-5f, "z of " + v);
	}

	@Test
	void readsGroupsMaterialsAndSkeletonAndSkinsVertices() throws IOException
	{
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, writeKnee());

		// One mesh per group, all sharing the vertex array; 255 is no material.
		assertEquals(2, model.meshes.size());
		Mesh body = model.meshes.get(0), cap = model.meshes.get(1);
		assertEquals("body", body.name);
		assertEquals(0, body.materialId);
		assertArrayEquals(new int[] {0, 1, 2}, body.faces[0].vertexId);
		assertEquals("cap", cap.name);
		assertEquals(-1, cap.materialId);
		assertArrayEquals(new int[] {0, 2, 3}, cap.faces[0].vertexId);
		assertSame(body.vertices, cap.vertices);
		assertSame(body.skinnedVertices, cap.skinnedVertices);

		// An empty alpha map name adds no OPACITY map.
		Material skin = model.materials.get(0);
		assertEquals("skin", skin.name);
		assertEquals("skin.bmp", skin.maps.get(MapType.DIFFUSE).mapName);
		assertNull(skin.maps.get(MapType.OPACITY));
		// 1 - 0.25 written transparency = 0.75.
		assertEquals(0.75f, skin.transparency, 1e-6f);

		// Frame 0 is the bind pose; an empty parent name makes the hip a root.
		Joint[] bind = model.skeleton.jointsList.get(0);
		assertEquals(-1, bind[0].parent);
		assertEquals(0, bind[1].parent);
		assertVector(1, 0, 0, bind[1].getPosition());
		// Vertex 2 on the knee is kept in the knee's bind-pose space; vertex 3 is not skinned.
		assertVector(-1, 1, 0, body.skinnedVertices[2].weights[0].position);
		assertEquals(1f, body.skinnedVertices[2].weights[0].ponderation);
		// Bone 255 leaves a null entry, so code walking skinnedVertices must skip nulls.
		assertNull(body.skinnedVertices[3]);

		// Frames 0 to 2 of the keys follow the bind pose; "Skeleton" is selected and stops at its end.
		assertEquals(4, model.skeleton.jointsList.size());
		assertEquals(2, model.animations.size());
		assertEquals("Bind-Pose", model.animations.get(0).name);
		Animation animation = model.animations.get(1);
		assertEquals("Skeleton", animation.name);
		assertEquals(Animation.AnimationType.Skeleton, animation.type);
		assertEquals(1, animation.start);
		assertEquals(3, animation.end);
		assertEquals(3, animation.loop);
		assertEquals(10, animation.fps);
		assertEquals(1, model.animState.getCurrentAnim());

		// 200 ms at 10 fps is two frames: the knee turned about Z and moved up by 1.
		model.update(200);
		assertEquals(3, model.animState.getCurrent());
		assertVector(0, 0, 0, body.vertices[0]);
		// Vertex 1 sits at the knee's origin, so only the move applies: (1, 0, 0) + (0, 0, 1).
		assertVector(1, 0, 1, body.vertices[1]);
		// (-1, 1, 0) turned 90 degrees about Z is (-1, -1, 0); plus the knee at (1, 0, 1) gives
		// (0, -1, 1).
		assertVector(0, -1, 1, body.vertices[2]);
		// Unskinned, vertex 3 keeps its written position.
		assertVector(0, 0, 1, body.vertices[3]);
	}

	@Test
	void rejectsAWrongHeader() throws IOException
	{
		// The four zero counts after the header keep the file well formed, so only the version can
		// make it fail.
		ModelReaderSettings settings = new Ms3dWriter().header(3).u16(0, 0, 0, 0).save(dir, "old.ms3d");
		assertThrows(IOException.class, () -> ModelEngine.MODELREADER_PLUGINS.read(new Model(null), settings));
	}
}
