package org.daldador.model;

import org.daldador.math.Vector3f;

public final class SmoothNormals
{
	/**Smooth normals**/
	private final static void computeMeshNormals(final Model model, final Mesh mesh, final Mesh parentMesh)
	{
		if(mesh != null && mesh.faces!=null && mesh.vertices!=null)
		{
			//Allocates the space for the normals, drops tangents and binormals
			if(mesh.type != Mesh.MeshType.SUB_MESH)
			{
				mesh.normals = new Vector3f[mesh.vertices.length];
				mesh.tangents = null;
				mesh.binormals = null;
				
				// Slot 0 holds the mesh's own face normals, slot k+1 those of child k;
				// non-sub-mesh children leave their slot null.
				Object[] meshFaceNormals = new Object[mesh.childs.size()+1];
				
				//vertex normal optimization
				boolean[] usedVertices = new boolean[mesh.vertices.length];
				
				//calculate for the mesh and each of its sub-mesh children
				//mesh_child_id = -1 stands for the mesh itself, other values index the mesh's childs
				for (int mesh_child_id=-1; mesh_child_id < mesh.childs.size(); mesh_child_id++)
				{
					Mesh currentMesh;
					if(mesh_child_id == -1)
					{
						currentMesh = mesh;
					}
					else
					{
						currentMesh = mesh.childs.get(mesh_child_id);
						// Other child types own their normals and are handled by the recursive
						// call at the end.
						if(currentMesh.type != Mesh.MeshType.SUB_MESH)
							continue;
					}
					
					Vector3f[] faceNormals = new Vector3f[currentMesh.faces.length];
					meshFaceNormals[mesh_child_id+1] = faceNormals;
					
					//step through faces
					for (int i=0; i < currentMesh.faces.length; i++)
					{
						Face face;
						if((face = currentMesh.faces[i]) != null)
						{
							Vector3f v0 = currentMesh.vertices[face.vertexId[0]];
							Vector3f v1 = currentMesh.vertices[face.vertexId[1]];
							Vector3f v2 = currentMesh.vertices[face.vertexId[2]];
							
							//compute face normal
							faceNormals[i] = v0.clone().subtract(v1).crossProduct(v1.clone().subtract(v2));
							
							//set normals id
							face.normalId = face.vertexId;
							
							usedVertices[face.vertexId[0]] = true;
							usedVertices[face.vertexId[1]] = true;
							usedVertices[face.vertexId[2]] = true;
						}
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
				
				//normal welding
				int[] indexWeld = new int[mesh.vertices.length];
				for (int i=0; i < mesh.vertices.length; i++)
				{
					if(usedVertices[i])
					{
						indexWeld[i] = i;
						
						Vector3f v = mesh.vertices[i];
						for (int a=0; a < i; a++)
						{
							// Requiring indexWeld[a] == a links each vertex to the root of its
							// group, so chains never form.
							if( usedVertices[a] && indexWeld[a] == a && v.equals(mesh.vertices[a]) )
							{
								indexWeld[i] = a;
								break;
							}
						}
					}
				}
				//calculate for the mesh and each of its sub-mesh children
				//mesh_child_id = -1 stands for the mesh itself, other values index the mesh's childs
				for (int mesh_child_id=-1; mesh_child_id < mesh.childs.size(); mesh_child_id++)
				{
					Mesh currentMesh;
					if(mesh_child_id == -1)
					{
						currentMesh = mesh;
					}
					else
					{
						currentMesh = mesh.childs.get(mesh_child_id);
						if(currentMesh.type != Mesh.MeshType.SUB_MESH)
							continue;
					}
					
					Vector3f[] faceNormals = (Vector3f[])meshFaceNormals[mesh_child_id+1];
					
					//step through faces
					for (int i=0; i < currentMesh.faces.length; i++)
					{
						Face face;
						if((face = currentMesh.faces[i]) != null)
						{
							int vertexId_0 = face.vertexId[0];
							int vertexId_1 = face.vertexId[1];
							int vertexId_2 = face.vertexId[2];
							int normalId_0 = indexWeld[vertexId_0];
							int normalId_1 = indexWeld[vertexId_1];
							int normalId_2 = indexWeld[vertexId_2];
	
							//set normals id
							if(vertexId_0==normalId_0 && vertexId_1==normalId_1 && vertexId_2==normalId_2)
							{
								// A face with no welded corner shares its vertexId array; a welded
								// face gets its own array.
								face.normalId = face.vertexId;
							}
							else
							{
								face.normalId = new int[3];
								face.normalId[0] = normalId_0;
								face.normalId[1] = normalId_1;
								face.normalId[2] = normalId_2;
							}
	
							//add face normal to each vertex normal
							mesh.normals[normalId_0].add(faceNormals[i]);
							mesh.normals[normalId_1].add(faceNormals[i]);
							mesh.normals[normalId_2].add(faceNormals[i]);
						}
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
			else
			{
				// Sub-meshes were already filled by the parent pass above, so here they only take
				// the parent's array.
				mesh.normals = parentMesh.normals;
			}
		}

		//step throught each submeshes
		for (Mesh submesh : mesh.childs)
		{
			// Sub-mesh children were filled by the parent loop above; for them this call only hands
			// over the parent's normal array.
			computeMeshNormals(model, submesh, mesh);
		}
	}
	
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
	
	/**Do not allow an instance of SmoothNormals**/
	private SmoothNormals(){}
	
}
