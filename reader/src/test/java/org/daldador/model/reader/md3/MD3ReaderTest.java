/*
 * Checks the MD3 reader through ModelEngine.MODELREADER_PLUGINS on files built byte by byte in a
 * temporary folder. md3 writes a little-endian file: a header, then frames, tags and surfaces at
 * computed offsets. read fills ModelReaderSettings and runs the plugin list on a new Model.
 * character writes the four part files and copies the skin, cfg and shader resources next to them,
 * so it must run before read. Most expected positions are traced from the writer's scheme: vertex
 * k of frame f, and tag t of frame f.
 */
package org.daldador.model.reader.md3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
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
import org.daldador.model.util.AnimationUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD3ReaderTest
{
	/**
	 * JUnit makes a fresh folder for each test; every file that md3 and character write goes here,
	 * and read points the reader at it.
	 */
	@TempDir
	Path dir;

	/**
	 * Encodes s as ISO-8859-1, then pads it with zero bytes or cuts it to exactly length bytes, as
	 * the fixed-size name fields need.
	 */
	private static byte[] name(String s, int length)
	{
		return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), length);
	}

	/**
	 * Writes an MD3 in the layout of the format (header, frames, tags, surfaces with their offsets).
	 * Each surface {name, shader} is a quad of 2 triangles, moved by f along x in frame f; tag t of
	 * frame f sits at (t + 1, f, 0), turned f * 90 degrees about z.
	 */
	private void md3(String file, int version, int frames, String[] tags, String[]... surfaces) throws IOException
	{
		// Sizes are in bytes. A surface is its 108-byte header, one 68-byte shader, 2 triangles of
		// three ints, 4 float texture pairs and 4 eight-byte vertices per frame; with 2 frames
		// that is 108 + 68 + 24 + 32 + 64 = 296. Frames start right after the 108-byte file
		// header, at 56 bytes each.
		int surfaceSize = 108 + 68 + 2 * 12 + 4 * 8 + frames * 4 * 8, ofsTags = 108 + frames * 56;
		// Tags take 112 bytes each per frame, and surfaces follow them; with 2 frames and 2 tags,
		// ofsTags is 220 and ofsSurfaces is 668. ofsEnd is the whole file length and sizes the
		// buffer exactly.
		int ofsSurfaces = ofsTags + frames * tags.length * 112, ofsEnd = ofsSurfaces + surfaces.length * surfaceSize;
		ByteBuffer b = ByteBuffer.allocate(ofsEnd).order(ByteOrder.LITTLE_ENDIAN);
		// Ident, version, the 64-byte file name and zero flags fill the first 76 bytes.
		b.put(name("IDP3", 4)).putInt(version).put(name(file, 64)).putInt(0);
		// Frame, tag, surface and skin counts, then the offsets of the frames, tags, surfaces and
		// file end, which bring the header to 108 bytes.
		for(int v : new int[]{frames, tags.length, surfaces.length, 0, 108, ofsTags, ofsSurfaces, ofsEnd})
			b.putInt(v);
		// Bounds, local origin and radius are left zero; only the 16-byte frame name is set.
		for(int f = 0; f < frames; f++)
			b.put(new byte[40]).put(name("frame" + f, 16));
		for(int f = 0; f < frames; f++)
			for(int t = 0; t < tags.length; t++)
			{
				// Even frames get identity axes, and odd frames get axes turned a quarter turn
				// about z; c and s are the cosine and sine of that turn.
				float c = (f % 2 == 0 ? 1 : 0), s = f % 2;
				// Tag t of frame f has its origin at (t + 1, f, 0). For example, tag_weapon, the
				// second tag of the upper part, sits at (2, 1, 0) in frame 1.
				b.put(name(tags[t], 64)).putFloat(t + 1).putFloat(f).putFloat(0);
				// The 3x3 axis matrix follows row by row; in frame 1 the x axis becomes (0, 1, 0).
				for(float v : new float[]{c, s, 0, -s, c, 0, 0, 0, 1})
					b.putFloat(v);
			}
		for(String[] surface : surfaces)
		{
			b.put(name("IDP3", 4)).put(name(surface[0], 64)).putInt(0);
			// Frame, shader, vertex and triangle counts come first. Then come offsets from the
			// surface start: triangles at 176 after the shader at 108, texture pairs at 200,
			// vertices at 232 and the end at surfaceSize. Any size change above needs these
			// changed too.
			for(int v : new int[]{frames, 1, 4, 2, 176, 108, 200, 232, surfaceSize})
				b.putInt(v);
			b.put(name(surface[1], 64)).putInt(0);
			// Triangles 0 1 2 and 0 2 3 make the quad; the reader gives the first one back as 0 2
			// 1.
			for(int i : new int[]{0, 1, 2, 0, 2, 3})
				b.putInt(i);
			// Texture pair k is (u, v); corner 2 has v 0.25, which comes back as -0.25.
			for(float uv : new float[]{0, 0, 1, 0, 1, 0.25f, 0, 0.25f})
				b.putFloat(uv);
			// For vertex k of frame f, x is 64 times (1 for corners 1 and 2, else 0, plus f), and
			// y is 64 for corners 2 and 3; the assertions read 64 as 1. Corner 2 of frame 1 is x
			// 128, y 64, i.e. (2, 1, 0). putInt(0) writes the zero z and the zero normal together.
			for(int f = 0; f < frames; f++)
				for(int k = 0; k < 4; k++)
					b.putShort((short) (64 * ((k == 1 || k == 2 ? 1 : 0) + f))).putShort((short) (k >= 2 ? 64 : 0)).putInt(0);
		}
		Files.write(dir.resolve(file), b.array());
	}

	/**
	 * Reads into a new Model with the given name and flags. Characters also get the skin name red
	 * and sword.md3 as weapon, taken from the same folder.
	 */
	private Model read(String modelName, boolean character, boolean animated) throws IOException
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = dir.toString();
		settings.modelName = modelName;
		settings.character = character;
		settings.animated = animated;
		if(character)
		{
			settings.skinName = "red";
			settings.weaponFolder = dir.toString();
			settings.weaponName = "sword.md3";
		}
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		return model;
	}

	/**
	 * Compares by distance with a 1e-5 tolerance, so float rounding from the 1/64 scale and from
	 * rotations does not fail the test.
	 */
	private static void assertNear(Vector3f expected, Vector3f actual)
	{
		assertEquals(0, expected.distance(actual), 1e-5f, expected + " != " + actual);
	}

	@Test
	void singleModelGivesOneMeshPerSurfaceTurnedUpright() throws IOException
	{
		// Version 15, two frames and no tags; only the first surface's shader name has a folder.
		md3("box.md3", 15, 2, new String[0], new String[]{"side", "models/box/box.tga"}, new String[]{"top", "plain"});
		Model model = read("box.md3", false, false);

		assertEquals(2, model.meshes.size());
		Mesh side = model.meshes.get(0);
		assertEquals("side", side.name);
		assertEquals(Mesh.MeshType.MESH, side.type);
		// Not animated, so only frame 0 is kept: corner 2 is (1, 1, 0).
		assertNear(new Vector3f(1, 1, 0), side.vertices[2]);
		// Winding reversed; texture coordinates indexed like the positions, v negated.
		assertArrayEquals(new int[]{0, 2, 1}, side.faces[0].vertexId);
		assertSame(side.faces[0].vertexId, side.faces[0].texCoordsId);
		assertEquals(-0.25f, side.texCoords[2].getY());

		// Only a shader name with a folder gives a material.
		assertEquals(0, side.materialId);
		// The material takes the folder name box, and box.tga becomes its diffuse map.
		assertEquals("box", model.materials.get(0).name);
		assertEquals("box.tga", model.materials.get(0).maps.get(Map.MapType.DIFFUSE).mapName);
		assertEquals(-1, model.meshes.get(1).materialId);

		// Rotated -90 degrees about X: y up becomes z up.
		assertEquals(1, model.frames.size());
		assertNear(new Vector3f(0, 0, -1), model.frames.get(0).getQuaternion().rotate(new Vector3f(), new Vector3f(0, 1, 0)));
	}

	@Test
	void animatedSingleModelKeepsEveryFrameAsAChildMesh() throws IOException
	{
		md3("box.md3", 15, 2, new String[0], new String[]{"side", "models/box/box.tga"});
		// Animated, so the same file now gives one child mesh per frame.
		Mesh side = read("box.md3", false, true).meshes.get(0);

		assertEquals(Mesh.MeshType.FRAMES, side.type);
		assertNull(side.vertices);
		assertEquals(2, side.childs.size());
		assertNear(new Vector3f(1, 1, 0), side.childs.get(0).vertices[2]);
		// Frame 1 shifts x by 64 units, so corner 2 moves from (1, 1, 0) to (2, 1, 0).
		assertNear(new Vector3f(2, 1, 0), side.childs.get(1).vertices[2]);
		// Texture coordinates do not change per frame, so the children share one array, and each
		// child carries the surface's material.
		assertSame(side.childs.get(0).texCoords, side.childs.get(1).texCoords);
		assertEquals(0, side.childs.get(1).materialId);
	}

	/**
	 * Writes the lower, upper and head parts and the weapon, each with one surface and the tags
	 * that join them. The parts are named knight_lower, knight_upper and knight_head, while read
	 * is given knight.md3.
	 */
	private void character() throws IOException
	{
		md3("knight_lower.md3", 15, 2, new String[]{"tag_torso"}, new String[]{"l_legs", ""});
		md3("knight_upper.md3", 15, 2, new String[]{"tag_head", "tag_weapon"}, new String[]{"u_torso", ""});
		md3("knight_head.md3", 15, 1, new String[]{"tag_head"}, new String[]{"h_head", ""});
		md3("sword.md3", 15, 1, new String[]{"tag_weapon"}, new String[]{"s_blade", ""});
		for(String file : new String[]{"knight_lower_red.skin", "knight_upper_red.skin", "knight_head_red.skin", "knight_animation.cfg", "sword.shader"})
			try(InputStream in = getClass().getResourceAsStream("/md3/" + file))
			{
				Files.copy(in, dir.resolve(file));
			}
	}

	@Test
	void characterIsJoinedAtItsTagsWithSkinsAndCfgAnimations() throws IOException
	{
		character();
		Model model = read("knight.md3", true, true);

		// model -> lower -> upper (tag_torso) -> head (tag_head) and weapon (tag_weapon)
		Model lower = model.links.get(0), upper = lower.links.get(0);
		Model head = upper.links.get(0), weapon = upper.links.get(1);
		assertEquals("lower upper head weapon", lower.name + " " + upper.name + " " + head.name + " " + weapon.name);
		assertEquals(2, upper.frames.size());
		// The upper part's frames come from tag_torso of the lower file: frame 1 sits at (1, 1,
		// 0), and its quarter-turn axes send x to y.
		assertNear(new Vector3f(1, 1, 0), upper.frames.get(1).getPosition());
		assertNear(new Vector3f(0, 1, 0), upper.frames.get(1).getQuaternion().rotate(new Vector3f(), new Vector3f(1, 0, 0)));
		// The head joins at tag_head, tag 0 of frame 0, so it sits at (1, 0, 0); the weapon joins
		// at tag_weapon, tag 1 of frame 1, so (2, 1, 0).
		assertNear(new Vector3f(1, 0, 0), head.frames.get(0).getPosition());
		assertNear(new Vector3f(2, 1, 0), weapon.frames.get(1).getPosition());

		// One material list; each skin line's texture on its surface, every frame included.
		assertSame(model.materials, weapon.materials);
		String[] expected = {"legs_red.tga", "torso_red.tga", "head_red.tga", "blade.tga"};
		Model[] parts = {lower, upper, head, weapon};
		for(int i = 0; i < parts.length; i++)
		{
			Mesh surface = parts[i].meshes.get(0);
			assertEquals(expected[i], model.materials.get(surface.materialId).maps.get(Map.MapType.DIFFUSE).mapName);
			for(Mesh frame : surface.childs)
				assertEquals(surface.materialId, frame.materialId);
		}
		// The lower file has two frames and so gets frame children; the head file has one frame
		// and stays a plain mesh.
		assertEquals(Mesh.MeshType.FRAMES, lower.meshes.get(0).type);
		assertEquals(Mesh.MeshType.MESH, head.meshes.get(0).type);

		// BOTH animations go to both parts, LEGS ones are moved down by LEGS_WALKCR - TORSO_GESTURE.
		assertEquals(13, upper.animations.size());
		assertEquals(18, lower.animations.size());
		// Shared animations are the same objects in both parts.
		assertSame(upper.animations.get(0), lower.animations.get(0));
		assertTrue(AnimationUtil.hasMD3AnimDatasRec(model));
		Animation idle = AnimationUtil.getCurrentAnimation(lower), stand = AnimationUtil.getCurrentAnimation(upper);
		assertEquals("LEGS_IDLE", idle.name);
		assertEquals(Animation.AnimationType.KeyFrame_Md3, idle.type);
		assertEquals(157, idle.start);
		assertEquals(166, idle.end);
		assertEquals(157, idle.loop);
		assertEquals(15, idle.fps);
		assertEquals(157, lower.animState.getCurrent());
		assertEquals("TORSO_STAND", stand.name);
		assertEquals(151, stand.loop);

		// Looping frames: 0 holds the last frame, fewer than the count loop the last ones.
		Animation death = lower.animations.get(0), turn = lower.animations.get(17);
		assertEquals(29, death.loop);
		assertEquals("LEGS_TURN", turn.name);
		assertEquals(181, turn.loop);

		// Switching the legs animation returns true and moves the lower part's current frame.
		assertTrue(MD3Reader.setLegsAnimation(model, MD3Reader.MD3Animation.LEGS_TURN));
		assertEquals(177, lower.animState.getCurrent());
	}

	@Test
	void characterPartOfAnotherVersionIsRejected() throws IOException
	{
		// Only the head part is written, as version 14 where the others use 15, so the read must
		// end in ModelReaderException.
		md3("knight_head.md3", 14, 1, new String[0], new String[]{"h_head", ""});
		assertThrows(ModelReaderException.class, () -> read("knight.md3", true, false));
	}

	@Test
	void singleModelOfAnotherVersionIsRejected() throws IOException
	{
		// A single model of version 14 fails the same way.
		md3("old.md3", 14, 1, new String[0], new String[]{"side", ""});
		assertThrows(ModelReaderException.class, () -> read("old.md3", false, false));
	}

	@Test
	void shaderLinesPastTheWeaponSurfacesAreIgnored() throws IOException
	{
		character();
		// Replaces the copied shader file with one texture line and trailing blank lines; the
		// sword has one surface, so only that line may apply.
		Files.writeString(dir.resolve("sword.shader"), "models/weapons/sword/blade.tga\n\n");
		Model weapon = MD3Reader.getWeapon(read("knight.md3", true, false));

		assertEquals("blade.tga", weapon.materials.get(weapon.meshes.get(0).materialId).maps.get(Map.MapType.DIFFUSE).mapName);
	}
}
