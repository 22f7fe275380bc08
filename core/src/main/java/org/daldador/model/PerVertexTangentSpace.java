/*
 * Computes per-vertex tangent and binormal vectors for a mesh from its positions and texture
 * coordinates, and returns true when it completes. A first pass gets each face's UV gradients with
 * computeUvGradients and classifies the face as right- or left-handed against its face normal from
 * FaceNormals. When both kinds occur, the left-handed faces move into a new SUB_MESH child and the
 * mesh keeps the right-handed ones. A second pass sums each face's gradients into the slots named
 * by its normal ids. A final pass makes each tangent perpendicular to the vertex normal and
 * rebuilds the binormal from it, keeping the handedness sign.
 */
package org.daldador.model;

import org.daldador.io.log.DebugOutput;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.util.FastVector;

public final class PerVertexTangentSpace
{
	private PerVertexTangentSpace() {}
	
	public static final boolean computeTangents(Mesh mesh)
	{
		boolean[] handed = new boolean[mesh.faces.length];//true if right handed / false if left handed
		int rightHandedFaces = 0;
		int leftHandedFaces = 0;
		Vector3f[] faceTangents = new Vector3f[mesh.faces.length];
		Vector3f[] faceBinormals = new Vector3f[mesh.faces.length];
		for(int i=0;i < mesh.faces.length;i++)
		{
			Face f = mesh.faces[i];
			if(f == null) continue;
			Vector3f tangent = new Vector3f();
			Vector3f binormal = new Vector3f();
			computeUvGradients(mesh, f, tangent, binormal, null);
			faceTangents[i] = tangent;
			faceBinormals[i] = binormal;

			Vector3f normal = FaceNormals.computeFaceNormal(mesh, f);
			//find handness (clockwise or counter clockwise)
			handed[i] = (tangent.crossProduct(binormal).dotProduct(normal) >= 0f);
			if(handed[i]) rightHandedFaces++;
			else leftHandedFaces++;
		}
		if(leftHandedFaces > 0 && rightHandedFaces > 0)
		{
			// A SUB_MESH is treated as already split, so mixed handedness there is an error rather
			// than a second split.
			if(mesh.type == Mesh.MeshType.SUB_MESH)
			{
				throw new RuntimeException("Unexpected error: PerVertexTangentSpace#158\nContact support at support@mail.example.");
			}
			DebugOutput.println("Right and Left handed TBN space found, spliting the mesh ...");
			Face[] rightHanded = new Face[rightHandedFaces];
			Face[] leftHanded = new Face[leftHandedFaces];
			int rightCursor = 0;
			int leftCursor = 0;
			for(int i=0;i < mesh.faces.length;i++)
			{
				Face f = mesh.faces[i];
				if(f == null) continue;
				if(handed[i]) rightHanded[rightCursor++] = f;
				else leftHanded[leftCursor++] = f;
			}
			// The left-handed faces become a child with no children, no frames and no renderer
			// data; its own tangents are not computed by this call.
			Mesh leftHandedMesh = new Mesh().copyFrom(mesh);
			leftHandedMesh.rendererData = null;
			leftHandedMesh.name = leftHandedMesh.name+"[LeftHanded]";
			leftHandedMesh.type = Mesh.MeshType.SUB_MESH;
			leftHandedMesh.faces = leftHanded;
			leftHandedMesh.childs = new FastVector<Mesh>(0);
			leftHandedMesh.frames = null;
			mesh.faces = rightHanded;
			mesh.childs.add(leftHandedMesh);
		}
		
		// Slots are sized by the vertex count but filled through normalId and read beside
		// mesh.normals, so normal ids must stay below the vertex count and normals must be at
		// least as long.
		mesh.tangents = new Vector3f[mesh.vertices.length];
		mesh.binormals = new Vector3f[mesh.vertices.length];
		for(int i=0; i < mesh.tangents.length;i++) mesh.tangents[i] = new Vector3f();
		for(int i=0; i < mesh.binormals.length;i++) mesh.binormals[i] = new Vector3f();
		
		for(int i=0;i < mesh.faces.length;i++)
		{
			Face f = mesh.faces[i];
			if(f == null) continue;
			Vector3f tangentTmp = new Vector3f();
			Vector3f binormalTmp = new Vector3f();
			// Gradients are recomputed here instead of reused from the first pass because, after a
			// split, face indices no longer match faceTangents.
			computeUvGradients(mesh, f, tangentTmp, binormalTmp, null);
			mesh.tangents[f.normalId[0]].add(tangentTmp);
			mesh.tangents[f.normalId[1]].add(tangentTmp);
			mesh.tangents[f.normalId[2]].add(tangentTmp);
			mesh.binormals[f.normalId[0]].add(binormalTmp);
			mesh.binormals[f.normalId[1]].add(binormalTmp);
			mesh.binormals[f.normalId[2]].add(binormalTmp);
		}
		
		for(int i=0;i < mesh.tangents.length;i++)
		{
			Vector3f t = mesh.tangents[i].clone();
			if(t == null) continue;
			Vector3f n = mesh.normals[i];
			if(n == null) continue;
		    // Gram-Schmidt step: with n=(0,0,1) and a summed t=(1,0,1), n·t is 1, so t minus n
		    // gives (1,0,0) before normalizing.
		    mesh.tangents[i].subtract(n.clone().multiply(n.dotProduct(t))).normalize();
		    boolean h = (t.crossProduct(mesh.binormals[i]).dotProduct(n) >= 0f);
		    mesh.binormals[i].copyFrom(n.crossProduct(mesh.tangents[i]));
		    if(h == false) mesh.binormals[i].multiply(-1f);
		}
		
		return true;
	}
	private static void computeUvGradients(Mesh mesh, Face f, Vector3f tangent, Vector3f binormal, Vector3f normal)
	{
		Vector3f e1 = mesh.vertices[f.vertexId[1]].clone().subtract(mesh.vertices[f.vertexId[0]]);
		Vector3f e2 = mesh.vertices[f.vertexId[2]].clone().subtract(mesh.vertices[f.vertexId[0]]);
		
		Vector2f w1 = mesh.texCoords[f.texCoordsId[1]].clone().subtract(mesh.texCoords[f.texCoordsId[0]]);
		Vector2f w2 = mesh.texCoords[f.texCoordsId[2]].clone().subtract(mesh.texCoords[f.texCoordsId[0]]);
		
		float r;
		float denom = w1.getX() * w2.getY() - w1.getY() * w2.getX();
		// Degenerate UVs with a zero determinant use a scale of 1 instead of dividing by zero.
		// Example: e1=(1,0,0), e2=(0,1,0), w1=(1,0) and w2=(0,1) give a denom of 1, a tangent of
		// (1,0,0) and a binormal of (0,1,0).
		if(denom == 0f) r = 1f;
		else r = 1f / denom;
		
		if(tangent != null) tangent.copyFrom(e1.clone().multiply(w2.getY()).subtract(e2.clone().multiply(w1.getY())).multiply(r));
		if(binormal != null) binormal.copyFrom(e2.clone().multiply(w1.getX()).subtract(e1.clone().multiply(w2.getX())).multiply(r));
	}
}
