package org.daldador.model;

import java.util.ArrayList;

import org.daldador.math.Vector3f;

public final class FlatNormals
{
	/**Flat normals**/
	private final static void computeMeshNormals(final Model model, final Mesh mesh, final Mesh parentMesh)
	{
		if(mesh != null && mesh.faces!=null && mesh.vertices!=null)
		{
			//Allocates the space for the normals, drops tangents and binormals
			final ArrayList<Face> faces = FaceNormals.sharedFaces(mesh);
			if(mesh.type == Mesh.MeshType.SUB_MESH)
			{
				// A sub-mesh shares its parent's normal array, which the parent's pass filled with
				// the sub-mesh's faces too.
				mesh.normals = parentMesh.normals;
			}
			else
			{
				mesh.normals = new Vector3f[mesh.vertices.length];
			}
			mesh.tangents = null;
			mesh.binormals = null;
				
			// One face normal per face slot; null faces leave their slot null and are skipped in
			// both passes.
			Vector3f[] meshFaceNormals = new Vector3f[faces.size()];
			
			//vertex normal optimization
			boolean[] usedVertices = new boolean[mesh.vertices.length];
			
			//step through faces
			for (int i=0; i < faces.size(); i++)
			{
				Face face;
				if((face = faces.get(i)) != null)
				{
					Vector3f v0 = mesh.vertices[face.vertexId[0]];
					Vector3f v1 = mesh.vertices[face.vertexId[1]];
					Vector3f v2 = mesh.vertices[face.vertexId[2]];
					
					//compute face normal
					meshFaceNormals[i] = v0.clone().subtract(v1).crossProduct(v1.clone().subtract(v2));
					
					//set normals id
					face.normalId = face.vertexId;
					
					// Only vertices referenced by some face get a normal; all others stay null in
					// mesh.normals.
					usedVertices[face.vertexId[0]] = true;
					usedVertices[face.vertexId[1]] = true;
					usedVertices[face.vertexId[2]] = true;
				}
			}
	
			//allocate space for every vertex normal
			for (int i=0; i < mesh.normals.length; i++)
			{
				if (usedVertices[i])
				{
					mesh.normals[i] = new Vector3f();
				}
			}
			
			//step through faces
			for (int i=0; i < faces.size(); i++)
			{
				Face face;
				if((face = faces.get(i)) != null)
				{
					//add face normal to each vertex normal
					mesh.normals[face.normalId[0]].add(meshFaceNormals[i]);
					mesh.normals[face.normalId[1]].add(meshFaceNormals[i]);
					mesh.normals[face.normalId[2]].add(meshFaceNormals[i]);
				}
			}
			
			//if this model have joints and transformation data
			final boolean useJoints = (model.skeleton != null && mesh.skinnedVertices != null);
	
			//step through all vertices
			for (int j=0; j<mesh.normals.length; j++)
			{
				if (usedVertices[j])
				{
					Vector3f normal;
					(normal = mesh.normals[j]).normalize();
					if(useJoints)
					{
						FaceNormals.applyJointNormal(model, mesh, normal, j);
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
	
	/**Compute normals**/
	public static final void computeNormals(final Model model)
	{
		for (Mesh mesh : model.meshes)
		{
			// Top-level meshes get a null parent, so a SUB_MESH at top level would fail when
			// reading parentMesh.normals.
			computeMeshNormals(model, mesh, null);
		}
		
		// Linked models are processed recursively, so a cycle of links would never end.
		for (Model linkModel : model.links)
		{
			computeNormals(linkModel);
		}
	}
	
	/**Do not allow an instance of FlatNormals**/
	private FlatNormals(){}
	
}
