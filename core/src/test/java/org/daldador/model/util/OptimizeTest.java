/*
 * Tests the optimising passes: Optimizer's preset choice, optimize and optimizeMemory; MeshUtil's
 * joining and removal of vertices, merging and reorganising of meshes; and ModelUtil's flattening
 * of links and removal of invisible parts. Merges and joins reorder faces and corners, so geometry
 * is compared through triangles(), which turns each face into the string of its set of corner
 * positions, against expected values built the same way by corners(). Each test builds a small
 * model from Fixtures, runs one pass and checks the resulting structure.
 */
package org.daldador.model.util;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation.AnimationType;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.skeleton.Skeleton;
import org.daldador.model.animation.skeleton.SkinnedVertex;
import org.daldador.model.material.Material;
import org.daldador.model.light.Lighting;
import org.junit.jupiter.api.Test;

/** Optimising: Optimizer, MeshUtil, ModelUtil.reorganizeModels / removeInvisibleModelsAndMeshes. */
class OptimizeTest
{
	private static Material material(String name)
	{
		Material m = new Material();
		m.name = name;
		return m;
	}

	private static Mesh withMaterial(Mesh mesh, int materialId)
	{
		mesh.materialId = materialId;
		return mesh;
	}

	/** The faces of a mesh as sets of corner positions, so that the order of faces and corners does not matter. */
	private static Set<String> triangles(Mesh mesh)
	{
		Set<String> triangles = new HashSet<String>();
		for(Face f : mesh.faces)
		{
			Set<Vector3f> corners = new HashSet<Vector3f>();
			// A face with a repeated corner collapses to fewer entries in the set.
			for(int id : f.vertexId)
				corners.add(mesh.vertices[id]);
			triangles.add(corners.toString());
		}
		return triangles;
	}

	private static String corners(Vector3f... corners)
	{
		return new HashSet<Vector3f>(java.util.Arrays.asList(corners)).toString();
	}

	@Test
	void staticPresetBakesMovesJoinsAndMergesTheModel()
	{
		Material wood = material("wood"), unused = material("unused"), metal = material("metal");
		// m1's vertex (9, 9, 9) is used by no face.
		Mesh m1 = withMaterial(mesh("m1", new Vector3f[] {v(0, 0, 0), v(1, 0, 0), v(0, 1, 0), v(9, 9, 9)}, 0, 1, 2), 0);
		Mesh m2 = withMaterial(triangle("m2", 5, 0, 0, 1), 0);
		Mesh m3 = withMaterial(triangle("m3", 0, 0, 5, 1), 2);
		Model root = model("root", m1, m2);
		root.materials.add(wood);
		root.materials.add(unused);
		root.materials.add(metal);
		// The root frame moves everything +1 along Z, so m3 in the link ends at z = 6.
		root.frames = frames(translation(0, 0, 1));
		root.addLink(model("link", m3));

		int options = Optimizer.getBestOptions(root);
		assertEquals(Optimizer.OPTIMIZER_PRESET_STATIC, options);
		Optimizer.optimize(root, options);

		// Frames are baked away, the link is flattened into root, and the unused material is
		// dropped, moving metal to index 1 and m3's id from 2 to 1. m1 and m2 share material 0 and
		// merge into "Merged0", whose six vertices no longer include (9, 9, 9).
		assertNull(root.frames);
		assertTrue(root.links.isEmpty());
		assertEquals(2, root.materials.size());
		assertSame(metal, root.materials.get(1));
		assertEquals(2, root.meshes.size());
		Mesh merged = root.meshes.get(0);
		assertEquals("Merged0", merged.name);
		assertEquals(0, merged.materialId);
		assertEquals(6, merged.vertices.length);
		assertEquals(Set.of(corners(v(0, 0, 1), v(1, 0, 1), v(0, 1, 1)), corners(v(5, 0, 1), v(6, 0, 1), v(5, 1, 1))), triangles(merged));
		assertSame(m3, root.meshes.get(1));
		assertEquals(1, m3.materialId);
		assertEquals(Set.of(corners(v(0, 0, 6), v(1, 0, 6), v(0, 1, 6))), triangles(m3));

		// The optimized model can still be edited.
		root.meshes.add(triangle("added", 0, 0, 0, 1));
		root.addLink(model("extra"));
		assertEquals(3, root.meshes.size());
	}

	@Test
	void bestOptionsDependOnAnimationAndSharedVertices()
	{
		Model animated = model("a", triangle("t", 0, 0, 0, 1));
		animated.animations.add(animation("run", AnimationType.KeyFrame, 0, 1, 10));
		animated.animState = new AnimationState();
		assertEquals(Optimizer.OPTIMIZER_PRESET_ANIMATED, Optimizer.getBestOptions(animated));

		Mesh first = triangle("first", 0, 0, 0, 1);
		// second reuses first's vertex array, which leads to the octree preset.
		Mesh second = mesh("second", first.vertices, 0, 2, 1);
		assertEquals(Optimizer.OPTIMIZER_PRESET_OCTREE, Optimizer.getBestOptions(model("s", first, second)));
	}

	@Test
	void optimizeMemoryDropsWhatTheModelDoesNotUse()
	{
		Mesh mesh = triangle("t", 0, 0, 0, 1);
		mesh.normals = new Vector3f[] {v(0, 0, 1), v(0, 0, 1), v(0, 0, 1)};
		mesh.tangents = new Vector3f[3];
		mesh.binormals = new Vector3f[3];
		mesh.skinnedVertices = new SkinnedVertex[3];
		Model model = model("m", mesh);
		// Only the root is set to use light, so its mesh keeps its normals; tangents, binormals,
		// skinned vertices and the skeleton go, and the unlit linked mesh loses its normals.
		model.setUseLight(true);
		model.skeleton = new Skeleton();
		Mesh unlit = triangle("u", 0, 0, 0, 1);
		unlit.normals = mesh.normals.clone();
		model.links.add(model("link", unlit));

		Optimizer.optimizeMemory(model);

		assertNull(mesh.tangents);
		assertNull(mesh.binormals);
		assertNotNull(mesh.normals);
		assertNull(mesh.skinnedVertices);
		assertNull(model.skeleton);
		assertNull(unlit.normals);
	}

	@Test
	void duplicatedVerticesAreJoinedAndUnusedOnesRemovedAcrossSubMeshes()
	{
		// Vertices 0 and 3 are at the same place, and vertex 4 is used by no face.
		Vector3f[] vertices = {v(0, 0, 0), v(1, 0, 0), v(0, 1, 0), v(0, 0, 0), v(7, 7, 7)};
		Mesh parent = mesh("p", vertices, 0, 1, 2);
		parent.texCoords = new Vector2f[] {uv(0, 0), uv(1, 0), uv(0, 1), uv(0.5f, 0.5f)};
		parent.faces[0].texCoordsId = new int[] {0, 1, 2};
		Mesh sub = mesh("s", vertices, 3, 2, 1);
		sub.type = Mesh.MeshType.SUB_MESH;
		sub.texCoords = parent.texCoords;
		sub.faces[0].texCoordsId = new int[] {0, 2, 1};
		parent.childs.add(sub);
		Model model = model("m", parent);

		// Joining redirects the sub-mesh's vertex 3 to 0 but keeps the array at 5 entries; the
		// removal then drops 3 and 4, keeps the same Vector3f objects and keeps the array shared.
		// Texture coordinate 3, used by no face, goes too.
		MeshUtil.joinDuplicatedVertices(model);
		assertArrayEquals(new int[] {0, 2, 1}, sub.faces[0].vertexId);
		assertEquals(5, parent.vertices.length);

		MeshUtil.removeUnusedVertices(model);
		assertEquals(3, parent.vertices.length);
		assertSame(parent.vertices, sub.vertices);
		assertSame(vertices[2], parent.vertices[2]);
		assertEquals(3, parent.texCoords.length);
		assertSame(parent.texCoords, sub.texCoords);
	}

	@Test
	void removingUnusedVerticesKeepsSingleUsedElementsAndFacelessParents()
	{
		// One face lit per face: its three corners share normal 0, and they share tex coord 0.
		Mesh lit = triangle("lit", 0, 0, 0, 1);
		lit.texCoords = new Vector2f[] {uv(0.5f, 0.5f), uv(1, 1)};
		// Only texture coordinate 0 is used, and it must survive while (1, 1) is removed.
		lit.faces[0].texCoordsId = new int[] {0, 0, 0};
		Model model = model("m", lit);
		Lighting.computeNormals(model, Lighting.LightingMode.PER_FACE);
		MeshUtil.removeUnusedVertices(model);
		assertEquals(1, lit.normals.length);
		assertEquals(uv(0.5f, 0.5f), lit.texCoords[0]);

		// A parent with no faces of its own, whose sub-mesh leaves vertex 0 unused.
		Mesh parent = mesh("p", new Vector3f[] {v(9, 9, 9), v(0, 0, 0), v(1, 0, 0), v(0, 1, 0)});
		// A parent with null faces must still have its sub-mesh renumbered: 1, 2, 3 become 0, 1, 2
		// over a shortened shared array.
		parent.faces = null;
		Mesh sub = mesh("s", parent.vertices, 1, 2, 3);
		sub.type = Mesh.MeshType.SUB_MESH;
		parent.childs.add(sub);
		MeshUtil.removeUnusedVertices(parent);
		assertArrayEquals(new int[] {0, 1, 2}, sub.faces[0].vertexId);
		assertEquals(3, sub.vertices.length);
	}

	@Test
	void joiningVerticesKeepsTheNormalsOfALitModel()
	{
		// Two triangles of different sides meeting at corners written twice; per-vertex lighting
		// makes each face's normalId its vertexId array.
		Mesh mesh = mesh("m", new Vector3f[] {v(0, 0, 0), v(1, 0, 0), v(0, 1, 0), v(0, 0, 0), v(0, 1, 0), v(0, 0, 1)}, 0, 1, 2, 3, 5, 4);
		Model model = model("m", mesh);
		Lighting.computeNormals(model, Lighting.LightingMode.PER_VERTEX);

		// Vertices 3 and 4 are redirected to 0 and 2, so the faces now share corners, yet each
		// face's normal indices must still lead to its own normal.
		MeshUtil.joinDuplicatedVertices(model);
		assertArrayEquals(new int[] {0, 5, 2}, mesh.faces[1].vertexId);
		for(int k = 0; k < 3; k++)
		{
			assertEquals(new Vector3f(0, 0, 1), mesh.normals[mesh.faces[0].normalId[k]]);
			assertEquals(new Vector3f(-1, 0, 0), mesh.normals[mesh.faces[1].normalId[k]]);
		}
	}

	@Test
	void mergeMeshesKeepsAnimatedMeshesApart()
	{
		Mesh a = triangle("a", 0, 0, 0, 1);
		Mesh b = triangle("b", 2, 0, 0, 1);
		Mesh moving = triangle("moving", 4, 0, 0, 1);
		// moving has its own frames and other has a different material, so only a and b can merge.
		moving.frames = frames(translation(1, 0, 0), translation(2, 0, 0));
		Mesh other = withMaterial(triangle("other", 0, 0, 0, 1), 3);
		Model model = model("m", a, moving, b, other);

		assertTrue(MeshUtil.mergeMeshes(model));

		assertEquals(3, model.meshes.size());
		assertTrue(model.meshes.contains(moving));
		assertTrue(model.meshes.contains(other));
		// The merged mesh is taken as the first mesh that is not moving.
		Mesh merged = model.meshes.get(model.meshes.indexOf(moving) == 0 ? 1 : 0);
		assertEquals(2, merged.faces.length);
		assertEquals(Set.of(corners(v(0, 0, 0), v(1, 0, 0), v(0, 1, 0)), corners(v(2, 0, 0), v(3, 0, 0), v(2, 1, 0))),
			triangles(merged));
	}

	@Test
	void mergeMeshesKeepsTangentsWithTheirNormals()
	{
		Mesh plain = triangle("plain", 0, 0, 0, 1);
		Mesh bumped = triangle("bumped", 2, 0, 0, 1);
		for(Mesh mesh : new Mesh[] {plain, bumped})
		{
			mesh.normals = new Vector3f[] {v(0, 0, 1), v(0, 0, 1), v(0, 0, 1)};
			mesh.faces[0].normalId = new int[] {0, 1, 2};
		}
		Vector3f tangent = v(1, 0, 0), binormal = v(0, 1, 0);
		// Only bumped has tangents; after merging, they must sit at bumped's normal indices, which
		// now follow plain's normals.
		bumped.tangents = new Vector3f[] {tangent, tangent, tangent};
		bumped.binormals = new Vector3f[] {binormal, binormal, binormal};

		Model model = model("m", bumped, plain);
		assertTrue(MeshUtil.mergeMeshes(model));
		Mesh merged = model.meshes.get(0);
		for(int id : bumped.faces[0].normalId) // the merged face, its indices moved past plain's normals
		{
			assertSame(tangent, merged.tangents[id]);
			assertSame(binormal, merged.binormals[id]);
		}
	}

	@Test
	void reorganizingFlattensSubMeshesAndStaticLinks()
	{
		Mesh body = triangle("body", 0, 0, 0, 1);
		// body holds only the vertices; its two sub-meshes carry the faces, one named "ignored"
		// and one unnamed.
		body.faces = null;
		Mesh skin = withMaterial(mesh("ignored", body.vertices, 0, 1, 2), 0);
		skin.type = Mesh.MeshType.SUB_MESH;
		Mesh eyes = withMaterial(mesh(null, body.vertices, 0, 2, 1), 1);
		eyes.type = Mesh.MeshType.SUB_MESH;
		body.childs.add(skin);
		body.childs.add(eyes);
		Model model = model("m", body);

		assertTrue(MeshUtil.reorganizeMeshes(model));
		assertEquals(2, model.meshes.size());
		// New names come from the parent name plus the material id in brackets, whatever the
		// sub-mesh was called.
		assertEquals("body [0]", model.meshes.get(0).name);
		assertEquals("body [1]", model.meshes.get(1).name);
		assertEquals(Mesh.MeshType.MESH, model.meshes.get(1).type);

		Mesh hand = triangle("hand", 0, 0, 0, 1);
		Model arm = model("arm", triangle("arm", 0, 0, 0, 1));
		Model fingers = model("fingers", triangle("f", 0, 0, 0, 1));
		// fingers has a frame, so it stays a link; arm has none, so its mesh moves into root and
		// fingers takes its place among root's links.
		fingers.frames = frames(translation(1, 0, 0));
		arm.links.add(fingers);
		Model root = model("root", hand);
		root.links.add(arm);

		assertTrue(ModelUtil.reorganizeModels(root));
		assertEquals(2, root.meshes.size());
		assertSame(arm.meshes.get(0), root.meshes.get(1));
		assertEquals(1, root.links.size());
		assertSame(fingers, root.links.get(0));
	}

	@Test
	void invisibleModelsAndMeshesAreRemoved()
	{
		Mesh shown = triangle("shown", 0, 0, 0, 1);
		Mesh hiddenChild = triangle("hiddenChild", 0, 0, 0, 1);
		hiddenChild.setVisible(false);
		shown.childs.add(hiddenChild);
		Mesh hidden = triangle("hidden", 0, 0, 0, 1);
		hidden.setVisible(false);
		Model hiddenLink = model("hiddenLink");
		hiddenLink.setVisible(false);
		Model root = model("root", shown, hidden);
		root.links.add(hiddenLink);
		root.links.add(model("shownLink"));

		// Three parts go: the hidden mesh, the hidden child mesh and the hidden link.
		assertEquals(3, ModelUtil.removeInvisibleModelsAndMeshes(root));
		assertEquals(1, root.meshes.size());
		assertTrue(shown.childs.isEmpty());
		assertEquals("shownLink", root.links.get(0).name);
		assertEquals(1, root.links.size());
	}
}
