/*
 * Tests the LWO reader on LWO2 files built in memory with LwoWriter and written to a temporary
 * folder, with an optional scene name that turns on animated reading. The cases cover points and
 * polygons (Z negated, winding reversed, quads fanned), UVs per point and per polygon, surfaces
 * and their image blocks, layer parents with one sub-mesh per extra surface, and bones driven by
 * scene keys. PTAG refers to tags by their index in TAGS, and IMAG refers to clips by their U4
 * CLIP number, so the order and numbering in each file matter.
 */
package org.daldador.model.reader.lwo;

import static org.daldador.model.reader.lwo.LwoWriter.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.animation.skeleton.SkeletonPlugin;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LWOReaderTest
{
	@TempDir
	Path dir;

	private Model read(String name, byte[] file, String scene) throws IOException
	{
		Files.write(dir.resolve(name), file);
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = dir.toString();
		settings.modelName = name;
		// Animated reading is on only when a scene name is given; animationFolder and
		// animationName name the scene to read.
		settings.animated = scene != null;
		settings.animationFolder = "lwo";
		settings.animationName = scene;
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		return model;
	}

	private static void assertVector(float x, float y, float z, Vector3f v)
	{
		assertArrayEquals(new float[] { x, y, z }, new float[] { v.getX(), v.getY(), v.getZ() }, 1e-5f);
	}

	@Test
	void readsLayerWithUvsAndTexturedSurface() throws IOException
	{
		// PNTS holds five points: 0 (0,0,0), 1 (1,0,0), 2 (0,1,2), 3 (2,0,0), 4 (2,1,0). PTAG
		// pairs are a polygon index then a tag index, so both polygons take tag 0, Wood.
		Model model = read("flat.lwo", form("LWO2",
				chunk("TAGS", s0("Wood")),
				chunk("LAYR", u2(0, 0), f4(0, 0, 0), s0("body")),
				chunk("PNTS", f4(0, 0, 0, 1, 0, 0, 0, 1, 2, 2, 0, 0, 2, 1, 0)),
				chunk("VMAP", id("TXUV"), u2(2), s0("uv"), u2(0), f4(0, 0), u2(1), f4(1, 0), u2(2), f4(0, 1), u2(3), f4(1, 1), u2(4), f4(0.5f, 0.5f)),
				chunk("POLS", id("FACE"), poly(0, 1, 2), poly(1, 3, 4, 2)),
				chunk("PTAG", id("SURF"), u2(0, 0, 1, 0)),
				chunk("CLIP", u4(1), sub("STIL", s0("images/wood.png"))),
				chunk("SURF", s0("Wood"), s0(""), sub("COLR", f4(1, 0.5f, 0.25f), u2(0)), sub("DIFF", f4(0.8f), u2(0)),
						sub("BLOK", sub("IMAP", s0("\u0080"), sub("CHAN", id("COLR")), sub("ENAB", u2(1))),
								sub("TMAP", sub("CNTR", f4(0, 0, 0), u2(0))), sub("IMAG", u2(1))))), null);

		assertEquals("flat.lwo", model.name);
		assertEquals(1, model.meshes.size());
		Mesh mesh = model.meshes.get(0);
		assertEquals("body", mesh.name);
		assertEquals(0, mesh.materialId);
		// Z is negated on read; the triangle and the fan of the quad keep their winding reversed.
		assertVector(0, 1, -2, mesh.vertices[2]);
		assertEquals(3, mesh.faces.length);
		assertArrayEquals(new int[] { 0, 2, 1 }, mesh.faces[0].vertexId);
		// The quad 1,3,4,2 is fanned from its first point into 1,3,4 and 1,4,2, and each is then
		// reversed.
		assertArrayEquals(new int[] { 1, 4, 3 }, mesh.faces[1].vertexId);
		assertArrayEquals(new int[] { 1, 2, 4 }, mesh.faces[2].vertexId);
		// One UV per point, indexed like the positions.
		assertArrayEquals(mesh.faces[1].vertexId, mesh.faces[1].texCoordsId);
		assertEquals(0.5f, mesh.texCoords[4].getX());

		Material material = model.materials.get(0);
		assertEquals("Wood", material.name);
		// Diffuse is COLR scaled by DIFF.
		assertArrayEquals(new float[] { 0.8f, 0.4f, 0.2f }, new float[] { material.diffuse.getR(), material.diffuse.getG(),
				material.diffuse.getB() }, 1e-6f);
		// IMAG 1 picks CLIP 1, whose path images/wood.png is kept only by its file name.
		assertEquals("wood.png", material.maps.get(MapType.DIFFUSE).mapName);
	}

	@Test
	void refusesLwobForm()
	{
		// Only the FORM type differs from a readable file, which holds a single PNTS chunk.
		ModelReaderException e = assertThrows(ModelReaderException.class,
				() -> read("old.lwo", form("LWOB", chunk("PNTS", f4(0, 0, 0))), null));
		assertEquals("LWOB format not supported", e.getMessage());
	}

	@Test
	void childLayerBecomesChildMeshAndSecondSurfaceASubMesh() throws IOException
	{
		// Both layers use these four points: (0,0,0), (1,0,0), (0,1,0), (1,1,0).
		byte[] points = f4(0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0);
		// In layer 1 the first polygon takes tag 0 (Red) and the second tag 1 (Blue); layer 2's
		// only polygon takes Blue.
		Model model = read("parts.lwo", form("LWO2",
				chunk("TAGS", s0("Red"), s0("Blue")),
				chunk("LAYR", u2(1, 0), f4(0, 0, 0), s0("base")),
				chunk("PNTS", points),
				chunk("POLS", id("FACE"), poly(0, 1, 2), poly(1, 3, 2)),
				chunk("PTAG", id("SURF"), u2(0, 0, 1, 1)),
				chunk("SURF", s0("Red"), s0("")),
				chunk("SURF", s0("Blue"), s0("")),
				// Layer 2 names layer 1 as its parent; its hidden flag hides the mesh.
				chunk("LAYR", u2(2, 1), f4(0, 0, 0), s0("lid"), u2(1)),
				chunk("PNTS", points),
				chunk("POLS", id("FACE"), poly(0, 1, 2)),
				chunk("PTAG", id("SURF"), u2(0, 1))), null);

		assertEquals(1, model.meshes.size());
		Mesh base = model.meshes.get(0);
		assertEquals("base", base.name);
		// The layer's own mesh keeps its first surface; here Red is material 0 and Blue is 1, in
		// SURF order.
		assertEquals(0, base.materialId);
		// The Blue sub-mesh is listed before the child layer.
		assertEquals(2, base.childs.size());
		Mesh blue = base.childs.get(0);
		assertEquals(Mesh.MeshType.SUB_MESH, blue.type);
		assertEquals(1, blue.materialId);
		// The sub-mesh shares the layer's vertex array, so its face ids still index the four
		// points; reversing 1,3,2 gives 1,2,3.
		assertSame(base.vertices, blue.vertices);
		assertArrayEquals(new int[] { 1, 2, 3 }, blue.faces[0].vertexId);
		Mesh lid = base.childs.get(1);
		assertEquals("lid", lid.name);
		// The lid takes its material from its own PTAG, Blue.
		assertEquals(1, lid.materialId);
		assertEquals(false, lid.isVisible());
	}

	@Test
	void animatedBonesFollowTheSceneKeys() throws IOException
	{
		// The BONE PTAG gives bone 0 tag 1, Bone, the same name as the WGHT map whose weight is 1
		// on points 0, 1 and 2.
		byte[] boned = form("LWO2",
				chunk("TAGS", s0("Skin"), s0("Bone")),
				chunk("LAYR", u2(0, 0), f4(0, 0, 0), s0("body")),
				// Points 3 and 4 are the bone's ends, pointing along +Z in the file.
				chunk("PNTS", f4(1, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1)),
				chunk("VMAP", id("WGHT"), u2(1), s0("Bone"), u2(0), f4(1), u2(1), f4(1), u2(2), f4(1)),
				chunk("POLS", id("FACE"), poly(0, 1, 2)),
				chunk("PTAG", id("SURF"), u2(0, 0)),
				chunk("POLS", id("BONE"), poly(3, 4)),
				chunk("PTAG", id("BONE"), u2(0, 1)),
				chunk("SURF", s0("Skin"), s0("")));
		Model model = read("boned.lwo", boned, "bones.lws");

		Mesh mesh = model.meshes.get(0);
		// The bone points are used by no face, so they are dropped with their skin entries.
		assertEquals(3, mesh.vertices.length);
		assertEquals(3, mesh.skinnedVertices.length);
		// The test doesn't fix the joint order, so it takes the bone's id from the first weight
		// and treats 1 - start as the other joint.
		int start = mesh.skinnedVertices[0].weights[0].jointId;
		assertEquals(1.0f, mesh.skinnedVertices[0].weights[0].ponderation);
		// The bind joint sits at the origin without rotation, so the weight keeps the vertex.
		assertVector(1, 0, 0, mesh.skinnedVertices[0].weights[0].position);

		// Frame 0 is the bind pose; the scene keys at frames 0, 2 and 4 (10 fps) give frames 1 to 5.
		Joint[] bind = model.skeleton.jointsList.get(0);
		assertEquals(2, bind.length);
		assertVector(0, 0, 0, bind[start].getPosition());
		// The second joint is the bone's far end, (0,0,1) in the file, with Z negated.
		assertVector(0, 0, -1, bind[1 - start].getPosition());
		assertEquals(6, model.skeleton.jointsList.size());
		assertEquals(2, model.animations.size());
		// Index 1 is the scene's animation, and the state starts on it; index 0 is not checked
		// here.
		Animation anim = model.animations.get(1);
		assertEquals("Animation", anim.name);
		assertEquals(Animation.AnimationType.Skeleton, anim.type);
		assertEquals(1, anim.start);
		assertEquals(5, anim.end);
		assertEquals(1, anim.loop);
		assertEquals(10, anim.fps);
		assertEquals(1, model.animState.getCurrentAnim());

		// The middle frame lies halfway between the keys: x 0 to 2, heading 0 to 90 degrees.
		Joint middle = model.skeleton.jointsList.get(2)[start];
		assertVector(1, 0, 0, middle.getPosition());
		// Halfway between 0 and 90 degrees is 45, and the expected rotation is -45 degrees about
		// Y.
		Quaternion4f q = new Quaternion4f().fromAxisAngle(Vector3f.axisY, -(float) Math.PI / 4);
		Quaternion4f m = middle.getQuaternion();
		assertArrayEquals(new float[] { q.getX(), q.getY(), q.getZ(), q.getW() }, new float[] { m.getX(), m.getY(), m.getZ(), m.getW() }, 1e-5f);

		// Playing one frame skins the mesh with that joint.
		assertEquals(SkeletonPlugin.class, model.plugin.getClass());
		// 100 ms at 10 fps is one frame, taking the animation from its start, frame 1, to frame 2.
		model.update(100);
		// The expected vertex is the frame-2 joint applied to the weight's bind position (1,0,0).
		Vector3f expected = middle.multiply(new Vector3f(), new Vector3f(1, 0, 0));
		assertVector(expected.getX(), expected.getY(), expected.getZ(), mesh.vertices[0]);

		// Keys at frames 0 to 8 with the preview at 2 to 4: keys 2 and 4 give frames 2 to 4.
		Model preview = read("boned.lwo", boned, "preview.lws");
		// The bind frame plus frames 2, 3 and 4.
		assertEquals(4, preview.skeleton.jointsList.size());
		// Index 3 is frame 4, the last frame of the preview range.
		assertVector(4, 0, 0, preview.skeleton.jointsList.get(3)[start].getPosition());
	}

	private static byte[] block(String channel, int clip)
	{
		// A minimal image block: the ordinal, the channel, an empty TMAP and the clip number in
		// IMAG.
		return sub("BLOK", sub("IMAP", s0("\u0080"), sub("CHAN", id(channel))), sub("TMAP"), sub("IMAG", u2(clip)));
	}

	@Test
	void specularAndBumpBlocksGiveTheirOwnMaps() throws IOException
	{
		// Clips 1, 2 and 3 go to the COLR, BUMP and SPEC blocks, in that order.
		Model model = read("maps.lwo", form("LWO2",
				chunk("TAGS", s0("Skin")),
				chunk("LAYR", u2(0, 0), f4(0, 0, 0), s0("body")),
				chunk("PNTS", f4(0, 0, 0, 1, 0, 0, 0, 1, 0)),
				chunk("POLS", id("FACE"), poly(0, 1, 2)),
				chunk("PTAG", id("SURF"), u2(0, 0)),
				chunk("CLIP", u4(1), sub("STIL", s0("skin.png"))),
				chunk("CLIP", u4(2), sub("STIL", s0("bumps.png"))),
				chunk("CLIP", u4(3), sub("STIL", s0("shine.png"))),
				chunk("SURF", s0("Skin"), s0(""), block("COLR", 1), block("BUMP", 2), block("SPEC", 3))), null);

		Material material = model.materials.get(0);
		assertEquals("skin.png", material.maps.get(MapType.DIFFUSE).mapName);
		// The bump map's name gets #DOT3# appended.
		assertEquals("bumps.png#DOT3#", material.maps.get(MapType.NORMAL).mapName);
		assertEquals("shine.png", material.maps.get(MapType.SPECULAR).mapName);
	}

	/**
	 * Points 3, 4 and 5 are (0,0,0), (0,0,1) and (0,0,2). PTAG gives bone 0 tag 1 (Bone) and bone
	 * 1 tag 2 (Tip), so Tip starts where Bone ends. jointsList index 1 is the first animated frame
	 * after the bind pose.
	 */
	@Test
	void bonesOfTheSceneSecondObjectFindTheirParents() throws IOException
	{
		// The scene's second object holds Bone, Tip (a child of Bone) and Extra, which no model bone names.
		Model model = read("boned.lwo", form("LWO2",
				chunk("TAGS", s0("Skin"), s0("Bone"), s0("Tip")),
				chunk("LAYR", u2(0, 0), f4(0, 0, 0), s0("body")),
				chunk("PNTS", f4(1, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2)),
				chunk("VMAP", id("WGHT"), u2(1), s0("Bone"), u2(0), f4(1), u2(1), f4(1), u2(2), f4(1)),
				chunk("POLS", id("FACE"), poly(0, 1, 2)),
				chunk("PTAG", id("SURF"), u2(0, 0)),
				chunk("POLS", id("BONE"), poly(3, 4), poly(4, 5)),
				chunk("PTAG", id("BONE"), u2(0, 1, 1, 2)),
				chunk("SURF", s0("Skin"), s0(""))), "twoobjects.lws");

		// Tip hangs from Bone, which moves to x 1, so each joint is at x 1.
		for (Joint joint : model.skeleton.jointsList.get(1))
			assertEquals(1, joint.getPosition().getX());
	}

	/**
	 * Each VMAD entry is a point index, a polygon index, then the UV, and all three entries name
	 * polygon 0.
	 */
	@Test
	void facesWithoutDiscontinuousUvsAreLeftUntextured() throws IOException
	{
		// Only the first triangle's corners have a VMAD UV.
		Model model = read("part.lwo", form("LWO2",
				chunk("TAGS", s0("Skin")),
				chunk("LAYR", u2(0, 0), f4(0, 0, 0), s0("body")),
				chunk("PNTS", f4(0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0)),
				chunk("POLS", id("FACE"), poly(0, 1, 2), poly(1, 3, 2)),
				chunk("PTAG", id("SURF"), u2(0, 0, 1, 0)),
				chunk("VMAD", id("TXUV"), u2(2), s0("uv"), u2(0, 0), f4(0, 0), u2(1, 0), f4(1, 0), u2(2, 0), f4(0, 1)),
				chunk("SURF", s0("Skin"), s0(""))), null);

		Mesh mesh = model.meshes.get(0);
		// Face 0 is reversed to 0,2,1, so its third corner is point 1, whose UV is (1,0).
		assertEquals(new Vector2f(1, 0), mesh.texCoords[mesh.faces[0].texCoordsId[2]]);
		// No corner of face 1 has a UV, so its texture index list stays null.
		assertNull(mesh.faces[1].texCoordsId);
	}
}
