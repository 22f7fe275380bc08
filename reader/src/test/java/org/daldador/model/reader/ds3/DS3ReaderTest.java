/*
 * Writes small 3DS files into a temporary folder with the Ds3Writer helpers and reads them through
 * the shared reader list. It checks materials, map tiling, face groups split into sub-meshes, the
 * hierarchy and keyframes with and without animation, and the rejection of broken files. The
 * animated flag passed to read decides whether positions get the (x, z, -y) swap or stay in local
 * space under a model frame that turns the axes. It also decides whether frames and animations
 * exist at all.
 */
package org.daldador.model.reader.ds3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.daldador.model.reader.ds3.Ds3Writer.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Transform;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DS3ReaderTest
{
	@TempDir
	Path dir;

	@Test
	void readsBoxWithMaterialMapAndFaceGroup() throws IOException
	{
		// The eight corners of a unit cube; the twelve triangles below index them, two per side.
		byte[] corners = floats(0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1);
		byte[] uvs = floats(0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1);
		int[] triangles = { 0, 2, 3, 0, 3, 1, 4, 5, 7, 4, 7, 6, 0, 1, 5, 0, 5, 4, 2, 6, 7, 2, 7, 3, 0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5 };
		byte[] material = chunk(0xAFFF, chunk(0xA000, text("Red")), chunk(0xA020, chunk(0x0011, new byte[] { (byte) 255, 0, 0 })),
				chunk(0xA050, chunk(0x0030, shorts(25))), chunk(0xA200, chunk(0x0030, shorts(100)), chunk(0xA300, text("maps\\brick.png"))));
		// The group lists 2 faces, numbers 2 and 3, which are (4, 5, 7) and (4, 7, 6).
		byte[] box = object("box", chunk(0x4110, shorts(8), corners), chunk(0x4140, shorts(8), uvs),
				chunk(0x4120, shorts(12), faces(triangles), chunk(0x4130, text("Red"), shorts(2, 2, 3))));
		// A group that holds every face gives its material to the mesh itself.
		byte[] lid = object("lid", chunk(0x4110, shorts(3), floats(0, 0, 0, 1, 0, 0, 0, 1, 0)),
				chunk(0x4120, shorts(1), faces(0, 1, 2), chunk(0x4130, text("Red"), shorts(1, 0))));
		Model model = read("box.3ds", false, chunk(0x4D4D, chunk(0x0002, ints(3)), chunk(0x3D3D, material, box, lid)));

		Material red = model.materials.get(0);
		assertEquals("Red", red.name);
		assertEquals(1f, red.diffuse.getR());
		// The stored 25 reads as 0.25.
		assertEquals(0.25f, red.transparency, 1e-6f);
		// The folder part of the map path is dropped.
		assertEquals("brick.png", red.maps.get(MapType.DIFFUSE).mapName);

		assertEquals(2, model.meshes.size());
		Mesh mesh = model.meshes.get(0);
		assertEquals("box", mesh.name);
		// Only some faces are grouped, so the ungrouped ones stay in the mesh with no material,
		// -1.
		assertEquals(-1, mesh.materialId);
		// READER_3DS_SWAPPOSITION: the file's (x, y, z) become (x, z, -y).
		assertVector(1, 0, -1, mesh.vertices[3]);
		// 12 triangles minus the 2 grouped ones leave 10. The mesh's third face is the file's
		// fifth, (0, 1, 5), because faces 2 and 3 moved out.
		assertEquals(10, mesh.faces.length);
		assertArrayEquals(new int[] { 0, 1, 5 }, mesh.faces[2].vertexId);
		// Texture coordinates are indexed like the positions, so the face reuses one array for
		// both.
		assertSame(mesh.faces[2].vertexId, mesh.faces[2].texCoordsId);

		Mesh top = mesh.childs.get(0);
		assertEquals(Mesh.MeshType.SUB_MESH, top.type);
		assertEquals(0, top.materialId);
		assertSame(mesh.vertices, top.vertices);
		assertSame(mesh.texCoords, top.texCoords);
		assertEquals(2, top.faces.length);
		// The group's second face is the file's face 3.
		assertArrayEquals(new int[] { 4, 7, 6 }, top.faces[1].vertexId);

		Mesh whole = model.meshes.get(1);
		// Its one face is grouped, so the group's material goes to the mesh itself and no sub-mesh
		// is made.
		assertEquals(0, whole.materialId);
		assertEquals(1, whole.faces.length);
		assertEquals(0, whole.childs.size());
	}

	@Test
	void mapScalesGiveUThenVTiling() throws IOException
	{
		byte[] map = chunk(0xA200, chunk(0xA300, text("brick.png")), chunk(0xA354, floats(0.5f)), chunk(0xA356, floats(0.25f)));
		Model model = read("tiled.3ds", false, chunk(0x4D4D, chunk(0x3D3D, chunk(0xAFFF, chunk(0xA000, text("Tiled")), map))));

		// Each tile is the reciprocal of the stored scale: 1 / 0.5 = 2 for u and 1 / 0.25 = 4 for
		// v.
		assertEquals(2f, model.materials.get(0).maps.get(MapType.DIFFUSE).uTile);
		assertEquals(4f, model.materials.get(0).maps.get(MapType.DIFFUSE).vTile);
	}

	@Test
	void readsHierarchyAndKeyframesWhenAnimated() throws IOException
	{
		Model model = read("scene.3ds", true, scene());

		assertEquals(1, model.meshes.size());
		Mesh parent = model.meshes.get(0);
		Mesh child = parent.childs.get(0);
		assertEquals("child", child.name);
		// Animated: no axis swap; vertices go back into local space (inverse matrix, minus pivot).
		assertVector(1, 0, 0, child.vertices[1]);
		assertVector(1, 0, 0, parent.vertices[1]);
		// The axis change is a -90 degree turn about X of the whole model: Y goes to -Z.
		assertVector(0, 0, -1, model.frames.get(0).getQuaternion().rotate(new Vector3f(), Vector3f.axisY));

		Animation animation = model.animations.get(0);
		assertEquals(0, animation.start);
		// Start 0 and end 20 come from the ints(0, 20) written in scene().
		assertEquals(20, animation.end);
		assertEquals(30, animation.fps);
		assertEquals(Animation.AnimationType.KeyFrame, animation.type);
		assertEquals(0, model.animState.getCurrentAnim());
		assertEquals(0, model.animState.getCurrent());

		// One transform per frame up to the animation's end, the frames between keys interpolated.
		assertEquals(21, parent.frames.size());
		// The position keys are (0, 0, 0) at frame 0 and (10, 0, 0) at frame 10, so frame 5 lies
		// halfway, at (5, 0, 0).
		assertVector(5, 0, 0, parent.frames.get(5).getPosition());
		// Halfway to the key's 90 degrees about Z, which the reader negates.
		float half = (float) Math.sqrt(0.5);
		// Half of the negated 90 degrees is -45 degrees about Z, which turns X into (sqrt(0.5),
		// -sqrt(0.5), 0).
		assertVector(half, -half, 0, parent.frames.get(5).getQuaternion().rotate(new Vector3f(), Vector3f.axisX));
		assertVector(1, 1, 1, parent.frames.get(5).getScale());
		assertVector(10, 0, 0, parent.frames.get(20).getPosition());
		// The child's single key gives a single frame holding (1, 2, 3).
		assertEquals(1, child.frames.size());
		assertVector(1, 2, 3, child.frames.get(0).getPosition());

		// 500 ms at 30 fps: frame 15, past the last key.
		model.update(500);
		// 500 ms * 30 fps / 1000 = 15. The last position key is at frame 10, so the parent holds
		// (10, 0, 0).
		assertEquals(15, model.animState.getCurrent());
		assertVector(10, 0, 0, parent.copyTransform(model, new Transform()).getPosition());
	}

	@Test
	void linksHierarchyWithoutAnimationWhenNotAnimated() throws IOException
	{
		Model model = read("scene.3ds", false, scene());

		Mesh child = model.meshes.get(0).childs.get(0);
		assertEquals("child", child.name);
		// Without animation, corner (1, 0, 5) becomes (1, 5, 0) by the axis swap and is not moved
		// into local space.
		assertVector(1, 5, 0, child.vertices[1]);
		// No frames, animations, animation state or model frame are made.
		assertNull(child.frames);
		assertEquals(0, model.animations.size());
		assertNull(model.animState);
		assertNull(model.frames);
	}

	@Test
	void rejectsBrokenFiles() throws IOException
	{
		// A file whose outer chunk differs from the one that every valid file here starts with is
		// rejected.
		assertThrows(ModelReaderException.class, () -> read("bad.3ds", false, chunk(0x3D3D, chunk(0x0002, ints(3)))));

		// The group names face 7 of a mesh that has only 2 faces, and the read is rejected.
		byte[] badGroup = object("tri", chunk(0x4110, shorts(3), floats(0, 0, 0, 1, 0, 0, 0, 1, 0)),
				chunk(0x4120, shorts(2), faces(0, 1, 2, 0, 2, 1), chunk(0x4130, text("Red"), shorts(1, 7))));
		assertThrows(ModelReaderException.class, () -> read("group.3ds", false, chunk(0x4D4D, chunk(0x3D3D, badGroup))));
	}

	/** A parent with a pivot and position, rotation and scale keys, and a child with a matrix. */
	private static byte[] scene()
	{
		byte[] parent = object("parent", chunk(0x4110, shorts(3), floats(1, 1, 0, 2, 1, 0, 1, 2, 0)), chunk(0x4120, shorts(1), faces(0, 1, 2)));
		byte[] child = object("child", chunk(0x4110, shorts(3), floats(0, 0, 5, 1, 0, 5, 0, 1, 5)), chunk(0x4120, shorts(1), faces(0, 1, 2)),
				chunk(0x4160, floats(1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 5)));
		byte[] parentNode = chunk(0xB002, chunk(0xB030, shorts(0)), chunk(0xB010, text("parent"), shorts(0, 0, 0xFFFF)),
				chunk(0xB013, floats(1, 1, 0)), track(0xB020, new float[] { 0, 0, 0, 0 }, new float[] { 10, 10, 0, 0 }),
				track(0xB021, new float[] { 0, 0, 0, 0, 1 }, new float[] { 10, (float) Math.PI / 2, 0, 0, 1 }),
				track(0xB022, new float[] { 0, 1, 1, 1 }));
		byte[] childNode = chunk(0xB002, chunk(0xB030, shorts(1)), chunk(0xB010, text("child"), shorts(0, 0, 0)),
				track(0xB020, new float[] { 0, 1, 2, 3 }));
		return chunk(0x4D4D, chunk(0x3D3D, parent, child), chunk(0xB000, chunk(0xB008, ints(0, 20)), parentNode, childNode));
	}

	private Model read(String name, boolean animated, byte[] file) throws IOException
	{
		// Each file goes into the temporary folder under its own name, and animated selects the
		// reader's animated path.
		Files.write(dir.resolve(name), file);
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = dir.toString();
		settings.modelName = name;
		settings.animated = animated;
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		return model;
	}

	private static void assertVector(float x, float y, float z, Vector3f v)
	{
		assertEquals(x, v.getX(), 1e-5f);
		assertEquals(y, v.getY(), 1e-5f);
		assertEquals(z, v.getZ(), 1e-5f);
	}
}
