/*
 * Checks that Lighting.computeNormals fills each mesh's normals array and each face's normal
 * indices according to the lighting mode, and that TangentSpace.buildTangentSpace derives tangents
 * and binormals from texture coordinates. Small fixtures stand in for each case: a folded "roof"
 * of two perpendicular triangles, a cube whose faces are split between a mesh and its sub-mesh,
 * and textured quads. Each test computes normals on a freshly built model and then inspects the
 * arrays. One test switches the static ModelEngine.LIGHTING_ACCURATE flag and restores it in a
 * finally block, so the change cannot leak into other tests.
 */
package org.daldador.model.light;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.light.Lighting.LightingMode;
import org.junit.jupiter.api.Test;

/** Normals by lighting mode, tangent space. */
class NormalsTest
{
	/**
	 * sqrt(0.5) is about 0.7071, a component of the unit vector halfway between two axes: the
	 * average of +Z and +Y, normalised, is (0, 1, 1)/sqrt(2) = (0, H, H).
	 */
	private static final float H = (float) Math.sqrt(0.5);

	/** Two triangles folded along the X axis: one in the XY plane (normal +Z), one in XZ (normal +Y). */
	private static Mesh roof(Vector3f... extra)
	{
		// Extra vertices go after the four roof corners, from index 4 on, so tests can add an
		// unused or a coincident vertex.
		Vector3f[] vertices = new Vector3f[4 + extra.length];
		vertices[0] = v(0, 0, 0);
		vertices[1] = v(1, 0, 0);
		vertices[2] = v(0, 1, 0);
		vertices[3] = v(0, 0, 1);
		System.arraycopy(extra, 0, vertices, 4, extra.length);
		// Face (0, 1, 2) has edges (1, 0, 0) and (0, 1, 0), whose cross product is +Z; face (0, 3,
		// 1) has edges (0, 0, 1) and (1, 0, 0), whose cross product is +Y.
		return mesh("roof", vertices, 0, 1, 2, 0, 3, 1);
	}

	@Test
	void perFaceLightingGivesOneNormalPerFace()
	{
		Mesh roof = roof();
		Model model = model("m", roof);
		Lighting.computeNormals(model, LightingMode.PER_FACE);

		assertTrue(model.isUseLight());
		// Per-face mode makes one normal per face, and the vertexId array of face 1 is left as it
		// was.
		assertEquals(2, roof.normals.length);
		assertVec(0, 0, 1, roof.normals[0]);
		assertVec(0, 1, 0, roof.normals[1]);
		assertArrayEquals(new int[] {1, 1, 1}, roof.faces[1].normalId);
		assertArrayEquals(new int[] {0, 3, 1}, roof.faces[1].vertexId);
	}

	@Test
	void perVertexLightingAveragesTheFacesOfEachVertex()
	{
		Mesh roof = roof(v(5, 5, 5)); // vertex 4 is used by no face
		Model model = model("m", roof);
		Lighting.computeNormals(model, LightingMode.PER_VERTEX);

		assertTrue(model.isUseLight());
		// Per-vertex mode sizes normals to the vertex count and reuses each face's vertexId array
		// as its normalId. Vertices 0 and 1 are shared by both faces and are averaged to (0, H,
		// H); vertices 2 and 3 each belong to one face; unused vertex 4 gets no normal.
		assertEquals(5, roof.normals.length);
		assertSame(roof.faces[0].vertexId, roof.faces[0].normalId);
		assertVec(0, H, H, roof.normals[0]);
		assertVec(0, H, H, roof.normals[1]);
		assertVec(0, 0, 1, roof.normals[2]);
		assertVec(0, 1, 0, roof.normals[3]);
		assertNull(roof.normals[4]);

		// Switching to NO turns the light flag off but leaves the existing normals array at length
		// 5.
		Lighting.computeNormals(model, LightingMode.NO);
		assertFalse(model.isUseLight());
		assertEquals(5, roof.normals.length);
	}

	@Test
	void accurateLightingWeldsVerticesAtTheSamePlace()
	{
		// Vertex 4 sits where vertex 0 is; the second face uses it instead of 0.
		Mesh flat = roof(v(0, 0, 0));
		// Face 1 now points at the coincident vertex 4, so plain per-vertex normals keep 0 and 4
		// apart: each gets only its own face's normal.
		flat.faces[1].vertexId[0] = 4;
		Lighting.computeNormals(model("flat", flat), LightingMode.PER_VERTEX);
		assertVec(0, 0, 1, flat.normals[0]);
		assertVec(0, 1, 0, flat.normals[4]);

		Mesh smooth = roof(v(0, 0, 0));
		smooth.faces[1].vertexId[0] = 4;
		// The global flag is saved here and restored in finally, even if computeNormals throws.
		boolean accurate = ModelEngine.LIGHTING_ACCURATE;
		ModelEngine.LIGHTING_ACCURATE = true;
		try
		{
			Lighting.computeNormals(model("smooth", smooth), LightingMode.PER_PIXEL);
		}
		finally
		{
			ModelEngine.LIGHTING_ACCURATE = accurate;
		}
		// Accurate lighting welds by position: face 1's normal index moves to vertex 0 while its
		// vertex index stays 4. Normal 0 therefore averages both faces to (0, H, H).
		assertArrayEquals(new int[] {0, 3, 1}, smooth.faces[1].normalId);
		assertArrayEquals(new int[] {4, 3, 1}, smooth.faces[1].vertexId);
		assertSame(smooth.faces[0].vertexId, smooth.faces[0].normalId);
		assertVec(0, H, H, smooth.normals[0]);
	}

	@Test
	void smoothNormalsSpanTheSubMeshesOfAMesh()
	{
		Mesh parent = roof();
		Face[] parentFaces = parent.faces;
		// The parent keeps the vertices but no faces, and each sub-mesh shares that vertex array
		// and holds one of the two faces.
		parent.faces = new Face[0];
		Mesh subA = new Mesh();
		subA.type = Mesh.MeshType.SUB_MESH;
		subA.vertices = parent.vertices;
		subA.faces = new Face[] {parentFaces[0]};
		Mesh subB = new Mesh();
		subB.type = Mesh.MeshType.SUB_MESH;
		subB.vertices = parent.vertices;
		subB.faces = new Face[] {parentFaces[1]};
		parent.childs.add(subA);
		parent.childs.add(subB);

		Lighting.computeAcurateNormals(model("m", parent), LightingMode.PER_VERTEX);

		// Both sub-meshes share the parent's normals array, and vertex 0, used by faces in both
		// sub-meshes, is averaged across them.
		assertSame(parent.normals, subA.normals);
		assertSame(parent.normals, subB.normals);
		assertVec(0, H, H, parent.normals[0]);
		assertVec(0, 1, 0, parent.normals[3]);
	}

	/**
	 * A cube of 8 shared corners in [-1, 1]^3, 12 outward triangles; those from index split on use
	 * a second material, in a SUB_MESH sharing the arrays, as the readers build it.
	 */
	private static Mesh cube(int split)
	{
		Vector3f[] corners = new Vector3f[8];
		for(int i = 0; i < 8; i++)
			corners[i] = v((i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1);
		// Two triangles per side, wound outward; the first pair (0, 4, 6), (0, 6, 2) covers the x
		// = -1 side.
		Mesh cube = mesh("cube", corners, 0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5, 0, 1, 5, 0, 5, 4, 2, 6, 7, 2, 7, 3, 0, 2, 3, 0, 3, 1, 4,
			5, 7, 4, 7, 6);
		Mesh sub = new Mesh();
		sub.type = Mesh.MeshType.SUB_MESH;
		sub.materialId = 1;
		sub.vertices = corners;
		// Faces from index split on go to the sub-mesh; cube(12) leaves the sub-mesh with no
		// faces.
		sub.faces = Arrays.copyOfRange(cube.faces, split, 12);
		cube.faces = Arrays.copyOf(cube.faces, split);
		cube.childs.add(sub);
		return cube;
	}

	@Test
	void perFaceAndFlatNormalsCoverTheFacesOfSubMeshes()
	{
		// The sub-mesh has more faces than its parent.
		Mesh cube = cube(4);
		Mesh sub = cube.childs.get(0);
		Lighting.computeNormals(model("m", cube), LightingMode.PER_FACE);
		assertSame(cube.normals, sub.normals);
		for(Mesh mesh : new Mesh[] {cube, sub})
			for(Face face : mesh.faces)
			{
				// the outward unit normal of a side of the cube has n.v = 1 at its corners
				Vector3f normal = cube.normals[face.normalId[0]];
				// Each corner has coordinate +1 or -1 along a side's axis, so an outward unit
				// normal n gives n.v = 1 at all its corners; a wrong sign gives -1.
				assertEquals(1, normal.dotProduct(normal), 1e-5f);
				for(int id : face.vertexId)
					assertEquals(1, normal.dotProduct(cube.vertices[id]), 1e-5f, "face normal " + normal);
			}

		// The reference cube holds all 12 faces in the parent, so equal per-vertex normals show
		// the result does not depend on where the faces were split.
		Mesh whole = cube(12);
		Lighting.computeNormals(model("whole", whole), LightingMode.PER_VERTEX);
		Lighting.computeNormals(model("m", cube), LightingMode.PER_VERTEX);
		assertSame(cube.normals, sub.normals);
		for(int i = 0; i < 8; i++)
			assertEquals(whole.normals[i], cube.normals[i]);
	}

	/** A 2 x 1 quad in the XY plane, U along X (0..1 over 2 units), V along Y. */
	private static Mesh quad()
	{
		// Both triangles are counter-clockwise seen from +Z.
		Mesh quad = mesh("quad", new Vector3f[] {v(0, 0, 0), v(2, 0, 0), v(2, 1, 0), v(0, 1, 0)}, 0, 1, 2, 0, 2, 3);
		quad.texCoords = new Vector2f[] {uv(0, 0), uv(1, 0), uv(1, 1), uv(0, 1)};
		for(Face f : quad.faces)
			f.texCoordsId = f.vertexId.clone();
		return quad;
	}

	@Test
	void tangentSpacePerFaceFollowsTheTextureAxes()
	{
		Mesh quad = quad();
		Model model = model("m", quad);
		Lighting.computeNormals(model, LightingMode.PER_FACE);

		// In per-face mode there is one tangent per face; U grows with X and V with Y, so tangent
		// +X and binormal +Y.
		assertTrue(TangentSpace.buildTangentSpace(model, quad));
		assertEquals(2, quad.tangents.length);
		for(int i = 0; i < 2; i++)
		{
			assertVec(1, 0, 0, quad.tangents[i]);
			assertVec(0, 1, 0, quad.binormals[i]);
		}
	}

	@Test
	void tangentSpacePerVertexSplitsMirroredFacesIntoASubMesh()
	{
		// Left square: U grows with X; right square (x 1..2): U mirrored, 2 - x.
		Mesh quad = mesh("quad", new Vector3f[] {v(0, 0, 0), v(1, 0, 0), v(1, 1, 0), v(0, 1, 0), v(2, 0, 0), v(2, 1, 0)},
			0, 1, 2, 0, 2, 3, 1, 4, 5, 1, 5, 2);
		// Vertex 1 (x = 1) has u = 1 and vertex 4 (x = 2) has u = 0, so on the right square U
		// falls as X rises.
		quad.texCoords = new Vector2f[] {uv(0, 0), uv(1, 0), uv(1, 1), uv(0, 1), uv(0, 0), uv(0, 1)};
		for(Face f : quad.faces)
			f.texCoordsId = f.vertexId;
		Model model = model("m", quad);
		Lighting.computeNormals(model, LightingMode.PER_VERTEX);

		assertTrue(TangentSpace.buildTangentSpace(model, quad));

		// The mirrored right-hand faces move into a SUB_MESH child named with a "[LeftHanded]"
		// suffix, and the parent keeps the two left faces. At vertex 4 the child's tangent is -X
		// because U runs against X, while V still follows +Y.
		assertEquals(2, quad.faces.length);
		assertEquals(1, quad.childs.size());
		Mesh mirrored = quad.childs.get(0);
		assertEquals(Mesh.MeshType.SUB_MESH, mirrored.type);
		assertEquals("quad[LeftHanded]", mirrored.name);
		assertEquals(2, mirrored.faces.length);
		assertArrayEquals(new int[] {1, 4, 5}, mirrored.faces[0].vertexId);

		assertVec(1, 0, 0, quad.tangents[0]);
		assertVec(0, 1, 0, quad.binormals[0]);
		assertVec(-1, 0, 0, mirrored.tangents[4]);
		assertVec(0, 1, 0, mirrored.binormals[4]);
	}

	@Test
	void tangentSpaceNeedsTextureCoordinatesAndAMatchingNormalCount()
	{
		Mesh bare = roof();
		Model model = model("m", bare);
		Lighting.computeNormals(model, LightingMode.PER_VERTEX);
		// The roof has no texture coordinates, so the build returns false and leaves tangents
		// null.
		assertFalse(TangentSpace.buildTangentSpace(model, bare));
		assertNull(bare.tangents);

		Mesh quad = quad();
		// Only three normals for four vertices, with every face pointing at normals 0..2; the
		// build is refused and no tangents are made.
		quad.normals = new Vector3f[] {v(0, 0, 1), v(0, 0, 1), v(0, 0, 1)};
		for(Face f : quad.faces)
			f.normalId = new int[] {0, 1, 2};
		assertFalse(TangentSpace.buildTangentSpace(model("q", quad), quad));
		assertNull(quad.tangents);
	}
}
