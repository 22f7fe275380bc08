package org.daldador.model;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.daldador.math.Vector3f;
import org.daldador.model.light.Lighting;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.visibility.ModelVisibility;
import org.daldador.model.visibility.ModelVisibility.OctreeMode;
import org.junit.jupiter.api.Test;

/** Octrees for the three modes; ModelReaderSettings.postProcess. */
class OctreeTest
{
	/** Signs (x, y, z) of each octant, in Octant ordinal order. */
	private static final int[][] SIGNS = {{-1, 1, 1}, {-1, 1, -1}, {1, 1, -1}, {1, 1, 1}, {-1, -1, 1}, {-1, -1, -1}, {1, -1, -1},
		{1, -1, 1}};

	/** A triangle inside the corner of octant i of the cube [-2, 2]^3, as three vertices. */
	private static Vector3f[] corner(int i)
	{
		// The corner vertex sits at (+-2, +-2, +-2), and the other two step 1 toward the centre
		// along X and Y, so the triangle stays inside octant i.
		float x = 2 * SIGNS[i][0], y = 2 * SIGNS[i][1], z = 2 * SIGNS[i][2];
		return new Vector3f[] {v(x, y, z), v(x - SIGNS[i][0], y, z), v(x, y - SIGNS[i][1], z)};
	}

	/** One triangle per octant (face i in octant i) and, last, one face crossing octants 0 and 3. */
	private static Mesh cube()
	{
		List<Vector3f> vertices = new ArrayList<Vector3f>();
		int[] ids = new int[27];
		for(int i = 0; i < 8; i++)
		{
			for(Vector3f vertex : corner(i))
			{
				// Face i uses vertices 3i to 3i + 2.
				ids[vertices.size()] = vertices.size();
				vertices.add(vertex);
			}
		}
		// Face 8 joins two vertices of octant 0 with vertex 9, the outer corner of octant 3, so it
		// crosses the centre.
		ids[24] = 0; // octant 0
		ids[25] = 9; // octant 3
		ids[26] = 1; // octant 0
		return mesh("cube", vertices.toArray(new Vector3f[0]), ids);
	}

	private static Mesh partition(Mesh cube, int depth, int capacity)
	{
		Model octree = (Model) ModelVisibility.newOctree(model("m", cube), OctreeMode.OCTREE_PARTITIONING).create(depth, capacity);
		assertEquals(1, octree.meshes.size());
		return octree.meshes.get(0);
	}

	@Test
	void partitioningSplitsFacesIntoOctantsUntilTheyFitCapacity()
	{
		Mesh cube = cube();
		// Octants 0 and 3 get two faces, over the capacity of 1, but depth 2 allows only the root
		// and one level of children.
		Mesh root = partition(cube, 2, 1);
		assertNull(root.faces);
		// The root holds no faces, and its vertices array is the very array of the source mesh.
		assertSame(cube.vertices, root.vertices);
		assertEquals(8, root.childs.size());
		for(int i = 0; i < 8; i++)
		{
			Mesh leaf = root.childs.get(i);
			assertEquals("cube[" + i + "]", leaf.name);
			// Child i is octant i, and it lists face i ahead of the crossing face.
			assertSame(cube.faces[i], leaf.faces[0]);
			// the crossing face sits in both octants it touches
			assertEquals(i == 0 || i == 3 ? 2 : 1, leaf.faces.length, leaf.name);
		}
		assertSame(cube.faces[8], root.childs.get(3).faces[1]);
	}

	@Test
	void partitioningStopsAtCapacityOrDepth()
	{
		// With capacity 9, all 9 faces fit without splitting; with depth 1, the root is the only
		// level allowed.
		for(Mesh leaf : new Mesh[] {partition(cube(), 3, 9), partition(cube(), 1, 1)})
		{
			assertEquals(9, leaf.faces.length);
			assertTrue(leaf.childs.isEmpty());
		}

		// Mode NONE builds no octree at all.
		assertNull(ModelVisibility.newOctree(model("m", cube()), OctreeMode.NONE));
	}

	/** Mesh a in the (+,+,+) corner, b in the (-,-,-) corner, big crossing the centre. */
	private static Model scattered()
	{
		// Per SIGNS, corner(3) is the (+, +, +) corner and corner(5) the (-, -, -) corner.
		Mesh a = mesh("a", corner(3), 0, 1, 2);
		Mesh b = mesh("b", corner(5), 0, 1, 2);
		// Two triangles: one with x in [-1, -0.5], which lies in octant 0 of the [-2, 2] box, and
		// one with x in [0.5, 1], which lies in octant 3.
		Mesh big = mesh("big", new Vector3f[] {v(-1, 0.5f, 0.5f), v(-0.5f, 0.5f, 0.5f), v(-1, 1, 0.5f), v(1, 0.5f, 0.5f),
			v(0.5f, 0.5f, 0.5f), v(1, 1, 0.5f)}, 0, 1, 2, 3, 4, 5);
		return model("scene", a, b, big);
	}

	@Test
	void hierarchyPlacesWholeMeshesInTheDeepestOctantHoldingThem()
	{
		Model scene = scattered();
		Model octree = (Model) ModelVisibility.newOctree(scene, OctreeMode.OCTREE_HIERARCHY).create(2, 1);

		// Building the octree leaves the scene's own mesh list untouched.
		assertEquals(3, scene.meshes.size());
		List<Mesh> top = octree.meshes;
		assertEquals(3, top.size());
		assertEquals("Octree[3]", top.get(0).name);
		assertEquals("Octree[5]", top.get(1).name);
		// big fits no octant, so it stays whole at the top level, after the octant nodes.
		assertSame(scene.meshes.get(2), top.get(2));

		Mesh node = top.get(0).childs.get(0);
		assertEquals(1, top.get(0).childs.size());
		// Depth 2 nests a one level further down, in octant 3 of octant 3.
		assertEquals("Octree[3][3]", node.name);
		assertSame(scene.meshes.get(0), node.childs.get(0));
		assertSame(scene.meshes.get(1), top.get(1).childs.get(0).childs.get(0));
	}

	@Test
	void hierarchyAndPartitioningCutsMeshesThatFitNoOctant()
	{
		Model scene = scattered();
		Mesh big = scene.meshes.get(2);
		Model octree = (Model) ModelVisibility.newOctree(scene).create(2, 1);

		List<Mesh> top = octree.meshes;
		assertEquals(3, top.size());
		assertEquals("Octree[0]", top.get(0).name);
		// big is cut per octant. Each piece is named after that octant, shares the vertices array
		// of big and keeps the original Face objects.
		Mesh left = top.get(0).childs.get(0);
		assertEquals("big[0]", left.name);
		assertSame(big.vertices, left.vertices);
		assertSame(big.faces[0], left.faces[0]);
		assertEquals(1, left.faces.length);

		Mesh corner = top.get(1);
		assertEquals("Octree[3]", corner.name);
		// Octant 3 holds the whole mesh a first, then the piece of big that falls in octant 3.
		assertEquals(2, corner.childs.size());
		assertSame(scene.meshes.get(0), corner.childs.get(0).childs.get(0));
		assertEquals("big[3]", corner.childs.get(1).name);
		assertSame(big.faces[1], corner.childs.get(1).faces[0]);

		// A one-level tree cuts it too.
		List<Mesh> flat = ((Model) ModelVisibility.newOctree(scattered()).create(1, 1)).meshes;
		assertEquals("big[0]", flat.get(0).childs.get(0).name);
		assertEquals("big[3]", flat.get(1).childs.get(1).name);

		// With room for both faces, the mesh stays whole at the top.
		Model roomy = (Model) ModelVisibility.newOctree(scattered(), OctreeMode.OCTREE_HIERARCHYANDPARTITIONING).create(2, 2);
		Mesh whole = roomy.meshes.get(roomy.meshes.size() - 1);
		assertEquals("big", whole.name);
		assertEquals(2, whole.faces.length);
	}

	/** Each face of the tree, with the material of the mesh holding it; a face held twice fails. */
	private static Map<Face, Integer> faces(List<Mesh> meshes, Map<Face, Integer> materials)
	{
		// Faces are keyed by identity, and a non-null result from put means a face is reachable
		// twice.
		for(Mesh mesh : meshes)
		{
			if(mesh.faces != null)
				for(Face face : mesh.faces)
					assertNull(materials.put(face, mesh.materialId), "held twice by " + mesh);
			faces(mesh.childs, materials);
		}
		return materials;
	}

	@Test
	void partitioningKeepsSubMeshesAndMeshesWithoutFaces()
	{
		for(OctreeMode mode : new OctreeMode[] {OctreeMode.OCTREE_PARTITIONING, OctreeMode.OCTREE_HIERARCHYANDPARTITIONING})
		{
			// one face per octant, those of octants 3, 5, 6 and 7 in a SUB_MESH of material 1 (both
			// spanning the cube, so that no face straddles the centre of its mesh's box)
			Mesh split = cube();
			// Face 8, the crossing face, goes into neither list, so only faces 0 to 7 remain.
			Face[] all = split.faces;
			Mesh sub = new Mesh();
			sub.type = Mesh.MeshType.SUB_MESH;
			sub.materialId = 1;
			sub.vertices = split.vertices;
			sub.faces = new Face[] {all[3], all[5], all[6], all[7]};
			split.faces = new Face[] {all[0], all[1], all[2], all[4]};
			split.materialId = 0;
			split.childs.add(sub);
			// a group object without faces, holding two meshes
			Mesh group = new Mesh();
			group.name = "group";
			group.childs.add(mesh("a", corner(3), 0, 1, 2));
			group.childs.add(mesh("b", corner(5), 0, 1, 2));

			Model octree = (Model) ModelVisibility.newOctree(model("m", split, group), mode).create(2, 1);

			Map<Face, Integer> materials = faces(octree.meshes, new IdentityHashMap<Face, Integer>());
			// 4 faces in the parent, 4 in the sub-mesh and 2 in the group: 10.
			assertEquals(10, materials.size(), mode.name());
			for(int i = 0; i < 8; i++)
				assertEquals(i == 3 || i > 4 ? 1 : 0, materials.get(all[i]), mode.name());
			Mesh node = octree.meshes.stream().filter(m -> "group".equals(m.name)).findFirst().orElseThrow();
			// The faceless group survives by name, and the faces of its two meshes stay beneath
			// it.
			assertEquals(2, faces(node.childs, new IdentityHashMap<Face, Integer>()).size(), mode.name());
		}
	}

	@Test
	void postProcessAppliesTheSettingsLightingAndPartitioning()
	{
		Mesh cube = cube();
		Model model = model("m", cube);
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.lighting = Lighting.LightingMode.PER_FACE;
		settings.spacePartitioning = OctreeMode.OCTREE_PARTITIONING;
		settings.octreeMaxSubdivisions = 2;
		settings.octreeMaxVertices = 1;

		// Lighting and partitioning both come from the settings object alone.
		settings.postProcess.postProcess(model);

		assertTrue(model.isUseLight());
		assertEquals(1, model.meshes.size());
		// Child 5 is octant 5, the (-, -, -) corner.
		Mesh leaf = model.meshes.get(0).childs.get(5);
		Face face = leaf.faces[0];
		assertSame(cube.faces[5], face);
		// octant 5 (-,-,-): the corner triangle faces +Z
		assertVec(0, 0, 1, leaf.normals[face.normalId[0]]);
	}
}
