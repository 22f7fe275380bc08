package org.daldador.model;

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
			if(mesh.type == Mesh.MeshType.SUB_MESH)
			{
				// Sub-mesh face indices i also index the shared parent array, so they overwrite
				// the parent's slots with the same indices.
				mesh.normals = parentMesh.normals;
			}
			else
			{
				// Normals are per face here, so the array has one slot per face and normalId
				// points at the face index.
				mesh.normals = new Vector3f[mesh.faces.length];
			}
			mesh.tangents = null;
			mesh.binormals = null;
	
			//if this model have joints and transformation data
			final boolean useJoints = (model.skeleton != null && mesh.skinnedVertices != null);
	
			//step through faces
			for (int i=0; i < mesh.faces.length; i++)
			{
				Face face;
				if((face = mesh.faces[i]) != null)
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
