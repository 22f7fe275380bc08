package org.daldador.model;

import java.util.ArrayList;
import java.util.Arrays;

import org.daldador.math.Matrix16f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.animation.skeleton.Weight;

public final class FaceNormals
{
	/**Compute normals**/
	public static final void computeNormals(final Model model)
	{
		for (Mesh mesh : model.meshes)
		{
			computeMeshNormals(model, mesh, null);
		}
		
		for (Model linkModel : model.links)
		{
			computeNormals(linkModel);
		}
	}

	/**Faces normals**/
	private final static void computeMeshNormals(final Model model, final Mesh mesh, final Mesh parentMesh)
	{
		if(mesh != null && mesh.faces!=null && mesh.vertices!=null)
		{
			//Allocates the space for the normals, drops tangents and binormals
			final ArrayList<Face> faces = sharedFaces(mesh);
			if(mesh.type == Mesh.MeshType.SUB_MESH)
			{
				// The parent's pass gave the sub-mesh's faces their slots in the shared array.
				mesh.normals = parentMesh.normals;
			}
			else
			{
				// Normals are per face here, so the array has one slot per face of the mesh and of
				// its sub-meshes, and normalId points at that slot.
				mesh.normals = new Vector3f[faces.size()];
			}
			mesh.tangents = null;
			mesh.binormals = null;
	
			//if this model have joints and transformation data
			final boolean useJoints = (model.skeleton != null && mesh.skinnedVertices != null);
	
			//step through faces
			for (int i=0; i < faces.size(); i++)
			{
				Face face;
				if((face = faces.get(i)) != null)
				{
					// A normalId that shares vertexId is replaced by a new array, so writing face
					// indices does not overwrite vertex ids.
					if(face.normalId == null || face.normalId == face.vertexId)
					{
						face.normalId = new int[3];
					}
					face.normalId[0] = i;
					face.normalId[1] = i;
					face.normalId[2] = i;
					
					Vector3f normal = computeFaceNormal(mesh, face);
					mesh.normals[i] = normal;
					
					if(useJoints)
					{
						// The same face normal is pushed through the joints of all three corners
						// into their weights.
						applyJointNormal(model, mesh, normal, face.vertexId[0]);
						applyJointNormal(model, mesh, normal, face.vertexId[1]);
						applyJointNormal(model, mesh, normal, face.vertexId[2]);
					}
				}
			}
		}
		
		//step throught each submeshes
		for (Mesh submesh : mesh.childs)
		{
			computeMeshNormals(model, submesh, mesh);
		}
	}

	/**
	 * The faces of a mesh and of its SUB_MESH children, which share its arrays, so that the
	 * parent's pass covers them all; none for a SUB_MESH.
	 */
	static ArrayList<Face> sharedFaces(Mesh mesh)
	{
		ArrayList<Face> faces = new ArrayList<Face>();
		if(mesh.type != Mesh.MeshType.SUB_MESH)
		{
			faces.addAll(Arrays.asList(mesh.faces));
			for (Mesh submesh : mesh.childs)
			{
				if(submesh.type == Mesh.MeshType.SUB_MESH && submesh.faces != null)
					faces.addAll(Arrays.asList(submesh.faces));
			}
		}
		return faces;
	}

	/**Computes face normals**/
	protected final static Vector3f computeFaceNormal(Mesh mesh, Face face)
	{
		Vector3f v0 = mesh.vertices[face.vertexId[0]];
		Vector3f v1 = mesh.vertices[face.vertexId[1]];
		Vector3f v2 = mesh.vertices[face.vertexId[2]];
		// The edges differ from the loop in Flat and Smooth (v0-v2 here, v1-v2 there); the vectors
		// run in the same direction.
		Vector3f normalV = v0.clone().subtract(v1).crossProduct(v0.clone().subtract(v2));
		normalV.normalize();
		return normalV;
	}
	
	/**Apply joint normal.**/
	protected final static void applyJointNormal(Model model, Mesh mesh, Vector3f normalV, int vertexId)
	{
		Matrix16f jointTransformMat = new Matrix16f();
		// Only the first joint list is used, so its joints must match the jointId values in the
		// weights.
		Joint[] joints = model.skeleton.jointsList.get(0);
		// A null skinned vertex is not skinned (Skeleton keeps its position), so it has no weights.
		if (mesh.skinnedVertices[vertexId] == null) return;
		
		for (Weight weight : mesh.skinnedVertices[vertexId].weights)
		{
			// The joint matrix is copied and its 3x3 part inverted before it transforms the normal
			// into the weight's own space.
			joints[weight.jointId].copyMatrix(jointTransformMat).inverse3x3();
			if (weight.normal == null)
			{
				// A weight's normal is created on first use and then overwritten on each call; it
				// is never accumulated.
				weight.normal = new Vector3f();
			}
			jointTransformMat.transform(weight.normal, normalV);
		}
	}
	
	/**Do not allow an instance of FaceNormals**/
	private FaceNormals(){}
	
}
