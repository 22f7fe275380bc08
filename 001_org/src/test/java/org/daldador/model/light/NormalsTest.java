package org.daldador.model.light;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.light.Lighting.LightingMode;
import org.junit.jupiter.api.Test;

/** P1 normals by lighting mode, P2 tangent space. */
class NormalsTest
{
	private static final float H = (float) Math.sqrt(0.5);

	/** Two triangles folded along the X axis: one in the XY plane (normal +Z), one in XZ (normal +Y). */
	private static Mesh roof(Vector3f... extra)
	{
		Vector3f[] vertices = new Vector3f[4 + extra.length];
		vertices[0] = v(0, 0, 0);
		vertices[1] = v(1, 0, 0);
		vertices[2] = v(0, 1, 0);
		vertices[3] = v(0, 0, 1);
		System.arraycopy(extra, 0, vertices, 4, extra.length);
		return mesh("roof", vertices, 0, 1, 2, 0, 3, 1);
	}

	@Test
	void perFaceLightingGivesOneNormalPerFace()
	{
		Mesh roof = roof();
		Model model = model("m", roof);
		Lighting.computeNormals(model, LightingMode.PER_FACE);

		assertTrue(model.isUseLight());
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
		assertEquals(5, roof.normals.length);
		assertSame(roof.faces[0].vertexId, roof.faces[0].normalId);
		assertVec(0, H, H, roof.normals[0]);
		assertVec(0, H, H, roof.normals[1]);
		assertVec(0, 0, 1, roof.normals[2]);
		assertVec(0, 1, 0, roof.normals[3]);
		assertNull(roof.normals[4]);

		Lighting.computeNormals(model, LightingMode.NO);
		assertFalse(model.isUseLight());
		assertEquals(5, roof.normals.length);
	}

	@Test
	void accurateLightingWeldsVerticesAtTheSamePlace()
	{
		// Vertex 4 sits where vertex 0 is; the second face uses it instead of 0.
		Mesh flat = roof(v(0, 0, 0));
		flat.faces[1].vertexId[0] = 4;
		Lighting.computeNormals(model("flat", flat), LightingMode.PER_VERTEX);
		assertVec(0, 0, 1, flat.normals[0]);
		assertVec(0, 1, 0, flat.normals[4]);

		Mesh smooth = roof(v(0, 0, 0));
		smooth.faces[1].vertexId[0] = 4;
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

		assertSame(parent.normals, subA.normals);
		assertSame(parent.normals, subB.normals);
		assertVec(0, H, H, parent.normals[0]);
		assertVec(0, 1, 0, parent.normals[3]);
	}

	/** A 2 x 1 quad in the XY plane, U along X (0..1 over 2 units), V along Y. */
	private static Mesh quad()
	{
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
		quad.texCoords = new Vector2f[] {uv(0, 0), uv(1, 0), uv(1, 1), uv(0, 1), uv(0, 0), uv(0, 1)};
		for(Face f : quad.faces)
			f.texCoordsId = f.vertexId;
		Model model = model("m", quad);
		Lighting.computeNormals(model, LightingMode.PER_VERTEX);

		assertTrue(TangentSpace.buildTangentSpace(model, quad));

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
		assertFalse(TangentSpace.buildTangentSpace(model, bare));
		assertNull(bare.tangents);

		Mesh quad = quad();
		quad.normals = new Vector3f[] {v(0, 0, 1), v(0, 0, 1), v(0, 0, 1)};
		for(Face f : quad.faces)
			f.normalId = new int[] {0, 1, 2};
		assertFalse(TangentSpace.buildTangentSpace(model("q", quad), quad));
		assertNull(quad.tangents);
	}
}
