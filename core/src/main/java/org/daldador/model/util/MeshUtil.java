package org.daldador.model.util;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Mesh.MeshType;
import org.daldador.model.Model;
import org.daldador.model.animation.skeleton.SkinnedVertex;

public final class MeshUtil
{
	private MeshUtil()
	{
		//Not called
	}
	
	/*//////////////////////////////////*/
	/*///// Management of vertices /////*/
	/*//////////////////////////////////*/
	/**
	 * Search for duplicate vertices and replace their references in the faces so that there is no more duplication.
	 * 
	 * @param model - the model
	 * @see Mesh
	 * @see #reorganizeMeshes(Model)
	 */
	public static void joinDuplicatedVertices(Model model)
	{
		//Optimize model's meshes
		for(Mesh mesh: model.meshes)
			joinDuplicatedVertices(mesh);
		//Optimize models's childs
		for(Model child: model.links)
			joinDuplicatedVertices(child);
	}
	
	/**
	 * Search for duplicate vertices and replace their references in the faces so that there is no more duplication.
	 * 
	 * @param mesh - the mesh
	 * @see Mesh
	 * @see #reorganizeMeshes(Model)
	 */
	public static void joinDuplicatedVertices(Mesh mesh)
	{
		Mesh meshParent = mesh;
		if(mesh.vertices != null)
		{
			//Analyse vertices and join duplicated vertex
			int joined = 0;
			// Maps every vertex index to the index of its first equal vertex; e.g. vertices A,B,A
			// give {0,1,0}.
			int[] vertexRemap = new int[meshParent.vertices.length];
			for(int i=0; i<meshParent.vertices.length; i++)
			{
				vertexRemap[i] = i;
				Vector3f v1 = meshParent.vertices[i];
				for(int j=0; j<i; j++)
				{
					// Only compares against vertices that are their own representative, so every
					// duplicate points straight at the first occurrence, never at another
					// duplicate.
					if(vertexRemap[j] == j && v1.equals(meshParent.vertices[j]))
					{
						joined++;
						vertexRemap[i] = j;
						break;
					}

				}
			}
			
			// The vertex array is left as is; duplicates just become unreferenced, and
			// removeUnusedVertices can drop them afterwards.
			if(joined != 0)
			{
				//Replace faces with joined vertices
				remapFaceVertices(meshParent, vertexRemap);
				//Do the same for sub-meshes that use the same vertex array
				for(Mesh child: meshParent.childs)
				{
					// Children holding the very same array object index into it too, so they need
					// the same remap.
					if(child.vertices == meshParent.vertices)
						remapFaceVertices(child, vertexRemap);
				}
			}
		}
		
		//Join duplicate vertices for sub-meshes that do not share the same vertex array
		for(Mesh child: mesh.childs)
		{
			// Children with their own array are handled by a separate pass with their own remap.
			if(child.vertices != mesh.vertices)
				joinDuplicatedVertices(child);
		}
	}
	private static void remapFaceVertices(Mesh mesh, int[] vertexRemap)
	{
		if(mesh.faces == null)
			return;
		
		//Replace faces with joined vertices
		for(Face face: mesh.faces)
		{
			// Faces whose vertex and tex coord indices share one array are left untouched, since
			// rewriting it would also change the tex coord indices.
			if(face != null && face.vertexId != face.texCoordsId)
			{
				// A normalId that shares vertexId keeps the old indices in an array of its own, so
				// the normals are not re-pointed.
				if(face.normalId == face.vertexId) face.normalId = face.vertexId.clone();
				face.vertexId[0] = vertexRemap[face.vertexId[0]];
				face.vertexId[1] = vertexRemap[face.vertexId[1]];
				face.vertexId[2] = vertexRemap[face.vertexId[2]];
			}
		}
	}


	/*/////////////////////////////////*/
	/*///// Removing unused vertices /////*/
	/*/////////////////////////////////*/
	/**
	 * Remove unused vertices.
	 * 
	 * @param model - the model
	 * @see Mesh
	 * @see #reorganizeMeshes(Model)
	 */
	public static void removeUnusedVertices(Model model)
	{
		//Optimize model's meshes
		for(Mesh mesh: model.meshes)
			removeUnusedVertices(mesh);
		//Optimize models's childs
		for(Model child: model.links)
			removeUnusedVertices(child);
	}
	
	/**
	 * Remove unused vertices.
	 * 
	 * @param mesh - the mesh
	 * @see Mesh
	 * @see #reorganizeMeshes(Model)
	 */
	public static void removeUnusedVertices(Mesh mesh)
	{
		Mesh meshParent = mesh;
		
		//Approach: mark each vertex as being used, with one boolean per element.
		
		//Create this bool[]
		boolean[] vertexUsed = (meshParent.vertices == null || meshParent.vertices.length == 0 ? null : new boolean[meshParent.vertices.length]);
		boolean[] texCoordUsed = (meshParent.texCoords == null || meshParent.texCoords.length == 0 ? null : new boolean[meshParent.texCoords.length]);
		boolean[] normalUsed = (meshParent.normals == null || meshParent.normals.length == 0 ? null : new boolean[meshParent.normals.length]);
		
		//Fill them!
		int[] usedCount = new int[3];
		markUsedIndices(meshParent, vertexUsed, texCoordUsed, normalUsed, usedCount);
		
		//Is something can be done ?
		if(!((meshParent.vertices != null && usedCount[0] != 0 && usedCount[0] != meshParent.vertices.length)
			|| (meshParent.texCoords != null && usedCount[1] != 0 && usedCount[1] != meshParent.texCoords.length)
			|| (meshParent.normals != null && usedCount[2] != 0 && usedCount[2] != meshParent.normals.length)))
		{
			//No unused vertex removed
			if(usedCount[0] == 0)
				meshParent.vertices = null;
			if(usedCount[1] == 0)
				meshParent.texCoords = null;
			if(usedCount[2] == 0)
				meshParent.normals = null;
		}
		else
		{
			//Create new vertex arrays
			Vector3f[] newVertices = (usedCount[0] == 0 ? null : new Vector3f[usedCount[0]]);
			Vector2f[] newTexCoords = (usedCount[1] == 0 ? null : new Vector2f[usedCount[1]]);
			Vector3f[] newNormals = (usedCount[2] == 0 ? null : new Vector3f[usedCount[2]]);
			Vector3f[] newT = null;
			// Tangents and binormals share the normal indexing, so they are sized and filtered by
			// normal usage.
			if(meshParent.tangents != null && usedCount[2] != 0)
				newT = new Vector3f[usedCount[2]];
			Vector3f[] newB = null;
			if(meshParent.binormals != null && usedCount[2] != 0)
				newB = new Vector3f[usedCount[2]];
			
			//Skinned vertices follow the vertex array
			SkinnedVertex[] newSkinnedVertices = (meshParent.skinnedVertices == null || usedCount[0] == 0 ? null : new SkinnedVertex[usedCount[0]]);
			//Copy used vertices, and remap face's indices
			HashMap<Integer, Integer> remapVertices = (newVertices == null ? null : new HashMap<Integer, Integer>());
			HashMap<Integer, Integer> remapTexCoords = (newTexCoords == null ? null : new HashMap<Integer, Integer>());
			HashMap<Integer, Integer> remapNormals = (newNormals == null ? null : new HashMap<Integer, Integer>());
			
			int index;
			
			//Vertices
			index = 0;			
			if(newVertices != null)
			{
				for(int i=0; i<vertexUsed.length; i++)
				{
					if(vertexUsed[i])
					{
						newVertices[index] = meshParent.vertices[i];
						if(newSkinnedVertices != null)
							newSkinnedVertices[index] = meshParent.skinnedVertices[i];
						// Old index to new compacted index; e.g. used flags {F,T,T} map 1 to 0 and
						// 2 to 1.
						remapVertices.put(i, index);
						index++;
					}
				}
			}
			
			//TexCoords
			index = 0;
			if(newTexCoords != null)
			{
				for(int i=0; i<texCoordUsed.length; i++)
				{
					if(texCoordUsed[i])
					{
						newTexCoords[index] = meshParent.texCoords[i];
						remapTexCoords.put(i, index);
						index++;
					}
				}
			}
			
			//Normals
			index = 0;
			if(newNormals != null)
			{
				for(int i=0; i<normalUsed.length; i++)
				{
					if(normalUsed[i])
					{
						newNormals[index] = meshParent.normals[i];
						if(newT != null)
							newT[index] = meshParent.tangents[i];
						if(newB != null)
							newB[index] = meshParent.binormals[i];
						remapNormals.put(i, index);
						index++;
					}
				}
			}
			
			//Remap indices in faces
			remapFaceIndices(meshParent, remapVertices, remapTexCoords, remapNormals);
			
			//Set arrays to mesh parent
			setMeshArrays(meshParent, newVertices, newTexCoords, newNormals, newT, newB, newSkinnedVertices);
			
			System.gc();
		}
		
		//Recursive call on sub-meshes which have their own vertex arrays
		for(Mesh childMesh: mesh.childs)
		{
			// SUB_MESH children were already processed with the parent, as they share its arrays.
			if(childMesh.type != MeshType.SUB_MESH)
				removeUnusedVertices(childMesh);
		}
	}
	
	/**
	 * Marks every index used by the faces of this mesh and of its SUB_MESH children, counting each
	 * element once into usedCount (vertices, tex coords, normals).
	 */
	private static void markUsedIndices(Mesh meshParent, boolean[] vertexUsed, boolean[] texCoordUsed, boolean[] normalUsed, int[] usedCount)
	{
		if(meshParent.faces != null)
		{
			for(Face face: meshParent.faces)
			{
				//Vertex
				if(vertexUsed != null)
				{
					for(int i: face.vertexId)
					{
						if(!vertexUsed[i])
						{
							vertexUsed[i] = true;
							usedCount[0]++;
						}
					}
				}
				//Texture
				if(texCoordUsed != null && face.texCoordsId != null)
				{
					for(int i: face.texCoordsId)
					{
						if(!texCoordUsed[i])
						{
							texCoordUsed[i] = true;
							usedCount[1]++;
						}
					}
				}
				//Normal
				if(normalUsed != null && face.normalId != null)
				{
					for(int i: face.normalId)
					{
						if(!normalUsed[i])
						{
							normalUsed[i] = true;
							usedCount[2]++;
						}
					}
				}
			}
		}

		//The same for sub-meshes which share vertex with their parent
		for(Mesh subMesh: meshParent.childs)
		{
			if(subMesh.type == MeshType.SUB_MESH)
				markUsedIndices(subMesh, vertexUsed, texCoordUsed, normalUsed, usedCount);
		}
	}
	private static void remapFaceIndices(Mesh meshParent, HashMap<Integer, Integer> remapVertices, HashMap<Integer, Integer> remapTexCoords, HashMap<Integer, Integer> remapNormals)
	{
		if(meshParent.faces != null)
		{
			for(Face face: meshParent.faces)
			{
				boolean remappedVertices = remapVertices != null;
				// A tex coord array shared with the vertex array was already remapped through the
				// vertices, so it is not remapped twice.
				boolean remappedTexCoords = remapTexCoords != null && (face.texCoordsId != face.vertexId);
				// Same for a normal array shared with the vertex or tex coord array.
				boolean remappedNormals = remapNormals != null && (face.normalId != face.vertexId) && (face.normalId != face.texCoordsId);

				for(int k=0; k<3; k++)
				{
					//Vertex
					if(remappedVertices)
						face.vertexId[k] = remapVertices.get(face.vertexId[k]);
					//Texture
					if(remappedTexCoords)
						face.texCoordsId[k] = remapTexCoords.get(face.texCoordsId[k]);
					//Normal
					if(remappedNormals)
						face.normalId[k] = remapNormals.get(face.normalId[k]);
				}
			}
		}
		//Do the same for sub-meshes which share vertex with their parent
		for(Mesh subMesh: meshParent.childs)
		{
			if(subMesh.type == MeshType.SUB_MESH)
				remapFaceIndices(subMesh, remapVertices, remapTexCoords, remapNormals);
		}
	}
	/**
	 * SUB_MESH children share the parent's arrays, so they must point to the same new arrays to
	 * keep their indices valid.
	 */
	private static void setMeshArrays(Mesh meshParent, Vector3f[] newVertices, Vector2f[] newTexCoords, Vector3f[] newNormals, Vector3f[] newT, Vector3f[] newB, SkinnedVertex[] newSkinnedVertices)
	{
		meshParent.vertices = newVertices;
		meshParent.texCoords = newTexCoords;
		meshParent.normals = newNormals;
		meshParent.tangents = newT;
		meshParent.binormals = newB;
		meshParent.skinnedVertices = newSkinnedVertices;
		
		//Do the same for sub-meshes which share vertex with their parent
		for(Mesh subMesh: meshParent.childs)
		{
			if(subMesh.type == MeshType.SUB_MESH)
				setMeshArrays(subMesh, newVertices, newTexCoords, newNormals, newT, newB, newSkinnedVertices);
		}
	}	
	
	/*/////////////////*/
	/*///// Misc /////*/
	/*/////////////////*/
	public static boolean reorganizeMeshes(Model model) throws UnsupportedOperationException
	{
		boolean ok = false;
		//Name SUB_MESH and MESH if it has SUB_MESH childs
		ok |= nameSubMeshes(model) > 0;
		//Flatten model
		ok |= flattenMeshes(model) > 0;
		return ok;
	}
	private static int flattenMeshes(Model model)
	{
		int flattened = 0;
		if(model.meshes.size() > 0)
		{
			List<Mesh> sourceMeshes = model.meshes;
			model.meshes = new FastVector<Mesh>(sourceMeshes.size());
			flattened += collectLeafMeshes(model, sourceMeshes);
			model.meshes.trimToSize();
		}
		for(Model child: model.links)
			flattened += flattenMeshes(child);
		
		return flattened;
	}
	/**
	 * Meshes without frames have their children moved up into model.meshes and are dropped
	 * themselves when they have no faces; animated meshes are kept whole with their children.
	 */
	private static int collectLeafMeshes(Model model, List<Mesh> standAloneMeshes)
	{
		int flattened = 0;

		for(Mesh mesh: standAloneMeshes)
		{
			//Meshes with animation frames are kept as they are
			if(mesh.frames == null && mesh.type != MeshType.FRAMES)
			{
				//Deal with the childs, may be there is an MESH down here
				FastVector<Mesh> childMeshes = mesh.childs;
				// Children are detached before recursion so no mesh stays reachable both from its
				// parent and from the flat list.
				mesh.childs = new FastVector<Mesh>(0);
				flattened += childMeshes.size() + collectLeafMeshes(model, childMeshes);
				//This mesh has no faces of its own
				if(mesh.faces == null)
				{
					flattened++;
					continue;
				}
			}
			
			model.meshes.add(mesh);
		}
		
		return flattened;
	}
	private static int nameSubMeshes(Model model)
	{
		int nbNamed = 0;
		for(Mesh mesh: model.meshes)
			nbNamed += nameSubMeshes(mesh);
		for(Model subModel: model.links)
			nbNamed += nameSubMeshes(subModel);
		return nbNamed;
	}
	private static int nameSubMeshes(Mesh mesh)
	{
		// Only plain, non-animated MESH nodes are renamed and have their SUB_MESH children
		// promoted.
		if(mesh.type != MeshType.MESH || mesh.frames != null)
			return 0;
		
		// The base name is taken before this mesh is renamed, so children and parent get "name
		// [materialId]" from the same text.
		String baseName = mesh.toString();
		int nbNamed = 0;
		for(Mesh child: mesh.childs)
		{
			if(child.type == MeshType.SUB_MESH)
			{
				child.name = String.format("%s [%d]", baseName, child.materialId);
				// Promoted to MESH so the child is kept as a mesh of its own when the model is
				// flattened.
				child.type = MeshType.MESH;
				nbNamed++;
			}
			else
			{
				nbNamed += nameSubMeshes(child);
			}
		}
		if(nbNamed > 0)
		{
			mesh.name = String.format("%s [%d]", baseName, mesh.materialId);
		}
		return nbNamed;
	}
	

	/*/////////////////////////////////*/
	/*///// Animating a vertex array //////*/
	/*/////////////////////////////////*/
	public static boolean interpolateDatas(Mesh mesh1, Mesh mesh2, float time)
	{
		boolean changed = false;
		
		//Vertices
		if(mesh1.vertices != null)
		{
			if((mesh2.vertices == null) || (mesh1.vertices.length != mesh2.vertices.length))
				throw new InvalidParameterException("Invalide parameter to MeshUtil.interpolateDatas (vertices).");
			changed |= interpolateVectors(mesh1.vertices, mesh2.vertices, time, false);				
		}

		//Tex coords
		if(mesh1.texCoords != null)
		{
			if((mesh2.texCoords == null) || (mesh1.texCoords.length != mesh2.texCoords.length))
				throw new InvalidParameterException("Invalide parameter to MeshUtil.interpolateDatas (texCoords).");
			changed |= interpolateTexCoords(mesh1.texCoords, mesh2.texCoords, time);
		}

		//Normal, tangents and binormals
		if(mesh1.normals != null)
		{
			if((mesh2.normals == null) || (mesh1.normals.length != mesh2.normals.length))
				throw new InvalidParameterException("Invalide parameter to MeshUtil.interpolateDatas (normals).");
			// Normals, tangents and binormals are directions, so they are normalized again after
			// interpolation.
			changed |= interpolateVectors(mesh1.normals, mesh2.normals, time, true);
		}
		if(mesh1.tangents != null)
		{
			if((mesh2.tangents == null) || (mesh1.tangents.length != mesh2.tangents.length))
				throw new InvalidParameterException("Invalide parameter to MeshUtil.interpolateDatas (t).");
			changed |= interpolateVectors(mesh1.tangents, mesh2.tangents, time, true);
		}
		if(mesh1.binormals != null)
		{
			if((mesh2.binormals == null) || (mesh1.binormals.length != mesh2.binormals.length))
				throw new InvalidParameterException("Invalide parameter to MeshUtil.interpolateDatas (b).");
			changed |= interpolateVectors(mesh1.binormals, mesh2.binormals, time, true);
		}
		if(changed)
			mesh1.meshUpdated();
				
		return changed;
	}
	
	private static boolean interpolateTexCoords(Vector2f[] tex1, Vector2f[] tex2, float time)
	{
		// The same array on both sides gives no change, and reports false so meshUpdated() is not
		// called.
		if(tex1 == tex2)
			return false;

		for(int i=0; i<tex1.length; i++)
			tex1[i].interpolate(tex1[i], tex2[i], time);

		return true;
	}
	

	private static boolean interpolateVectors(Vector3f[] v1, Vector3f[] v2, float time, boolean normalizes)
	{
		if(v1 == v2)
			return false;

		for(int i=0; i<v1.length; i++)
		{
			v1[i].interpolate(v1[i], v2[i], time);
			if(normalizes)
				v1[i].normalize();
		}

		return true;
	}
	
	/*///////////////////////////*/
	/*///// Joining models /////*/
	/*///////////////////////////*/
	/**Joins meshes with the same material in the given model!
	 * Skinned, animated or non-MESH meshes and meshes with childs are kept unchanged.*/
	public static boolean mergeMeshes(Model mergedModel)
	{
		// Output list; source meshes are moved out of mergedModel.meshes as each material group is
		// handled, so the loop ends when none remain.
		FastVector<Mesh> newMeshes = new FastVector<Mesh>();
		
		while(mergedModel.meshes != null && mergedModel.meshes.size() > 0)
		{
			//Init with first mesh
			Mesh merged = mergedModel.meshes.get(0);
			Vector<Mesh> sameMaterialMeshes = new Vector<Mesh>();
			// Walks backwards so remove(i) does not shift indices still to be visited; the first
			// mesh itself always matches, so each pass removes at least one.
			for(int i=mergedModel.meshes.size()-1; i>=0; i--)
			{
				Mesh mesh = mergedModel.meshes.get(i);
				if(mesh.materialId == merged.materialId)
				{
					sameMaterialMeshes.add(mesh);
					mergedModel.meshes.remove(i);
				}
			}
			//Do we really have to merget them ???
			if(sameMaterialMeshes.size() == 1)
			{
				newMeshes.add(sameMaterialMeshes.get(0));
			}
			else
			{
				// The name counts the meshes already produced, e.g. "Merged3" when three output
				// meshes precede it.
				Vector<Mesh> combinedMeshes = combineMeshes(sameMaterialMeshes, "Merged" + newMeshes.size());
				for(Mesh mesh: combinedMeshes)
					newMeshes.add(mesh);
			}
		}
		
		newMeshes.trimToSize();
		mergedModel.meshes = newMeshes;
		for(Model subModel: mergedModel.links)
		{
			// Stops at the first sub-model that fails, leaving later sub-models unmerged and this
			// model's modelUpdated() uncalled.
			if(!mergeMeshes(subModel))
				return false;
		}
		
		mergedModel.modelUpdated();
		return true;
	}
	private static Vector<Mesh> combineMeshes(Vector<Mesh> sameMaterialMeshes, String meshName)
	{
		// Works on a copy so the caller's list keeps all its meshes while unmergeable ones are
		// split off here.
		@SuppressWarnings("unchecked")
		Vector<Mesh> meshes = (Vector<Mesh>)sameMaterialMeshes.clone();
		
		//Retrieve meshes which cannot be merged
		Vector<Mesh> unchangedMeshes = new Vector<Mesh>();
		for(int i=meshes.size()-1; i>=0; i--)
		{
			Mesh mesh = meshes.get(i);
			// Skinned, non-MESH, parent or animated meshes are returned as they are instead of
			// being combined.
			if(mesh.skinnedVertices != null
				|| mesh.type != MeshType.MESH
				|| mesh.childs.size() > 0
				|| mesh.frames != null)
			{
				unchangedMeshes.add(mesh);
				meshes.remove(i);
			}
		}

		//Create the new mesh
		if(meshes.size() > 0)
		{
			Mesh combined = new Mesh();
			// Copies the first mesh's settings, then clears the geometry so it can be rebuilt from
			// every mesh in the group.
			combined.copyFrom(meshes.get(0));
			combined.meshUpdated();
			combined.name = meshName;
			combined.childs = new FastVector<Mesh>(0);
			//Reset some vertex/face datas
			combined.frames = null;
			combined.rendererData = null;
			combined.faces = null;
			combined.vertices = null;
			combined.texCoords = null;
			combined.tangents = null;
			combined.binormals = null;
			combined.normals = null;


			//Calculate total number of faces, vertex, texcoord, normal...
			int nbTotalFaces = 0;
			int nbTotalVertices = 0;
			int nbTotalTangents = 0;
			int nbTotalBinormals = 0;
			int nbTotalNormals = 0;
			int nbTotalTexCoords = 0;
			for(Mesh mesh: meshes)
			{	
				if(mesh.faces != null)
				{
					nbTotalFaces += mesh.faces.length;
					if(mesh.vertices != null)
					{
						nbTotalVertices += mesh.vertices.length;
						if(mesh.texCoords != null)
							nbTotalTexCoords += mesh.texCoords.length;
						if(mesh.normals != null)
						{
							nbTotalNormals += mesh.normals.length;
							// Tangents and binormals are counted only together and only under
							// normals, matching how they are copied below.
							if(mesh.tangents != null && mesh.binormals != null)
							{
								nbTotalTangents += mesh.tangents.length;
								nbTotalBinormals += mesh.binormals.length;
							}
						}
					}
				}
			}

			//Create the geometry arrays
			if(nbTotalFaces > 0 && nbTotalVertices > 0)
			{
				if(nbTotalFaces > 0)
				{
					combined.faces = new Face[nbTotalFaces];
					if(nbTotalVertices > 0)
					{
						combined.vertices = new Vector3f[nbTotalVertices];
						if(nbTotalTexCoords > 0)
							combined.texCoords = new Vector2f[nbTotalTexCoords];
						if(nbTotalNormals > 0)
						{
							combined.normals = new Vector3f[nbTotalNormals];
							// Tangents and binormals are indexed like the normals, so they take the
							// normals' length.
							if(nbTotalTangents > 0 && nbTotalBinormals > 0)
							{
								combined.tangents = new Vector3f[nbTotalNormals];
								combined.binormals = new Vector3f[nbTotalNormals];
							}
						}
					}
				}
	
				//Fill these arrays!
				int faceIndex = 0;
				int vertexIndex = 0;
				int tangentIndex = 0;
				int binormalIndex = 0;
				int normalIndex = 0;
				int texCoordIndex = 0;
	
				for(Mesh mesh: meshes)
				{
					//Fill the face (and correct some indices)
					if(mesh.faces != null)
					{
						assert(combined.faces != null);
						// Face objects are shared with the source meshes, not cloned, so the index
						// offsets below change the source faces too.
						System.arraycopy(mesh.faces, 0, combined.faces, faceIndex, mesh.faces.length);
						for(int i=faceIndex; i<faceIndex+mesh.faces.length; i++)
						{
							Face face = combined.faces[i];
							//Ensure this face is not already in the list as we don't duplicate face arrays
							if(containsFaceInRange(combined.faces, face, 0, faceIndex-1))
								continue;
							//Increase face indices
							face.vertexId[0] += vertexIndex;
							face.vertexId[1] += vertexIndex;
							face.vertexId[2] += vertexIndex;
							//Normal indices
							if(face.normalId != null && face.normalId != face.vertexId)
							{
								face.normalId[0] += normalIndex;
								face.normalId[1] += normalIndex;
								face.normalId[2] += normalIndex;
							}
							//Tex coords indices
							if(face.texCoordsId != null
								&& face.texCoordsId != face.vertexId
								&& face.texCoordsId != face.normalId)
							{
								face.texCoordsId[0] += texCoordIndex;
								face.texCoordsId[1] += texCoordIndex;
								face.texCoordsId[2] += texCoordIndex;
							}
						}
						faceIndex += mesh.faces.length;
	
						//Fill the vertex array
						if(mesh.vertices != null)
						{
							assert(combined.vertices != null);
							System.arraycopy(mesh.vertices, 0, combined.vertices, vertexIndex, mesh.vertices.length);
							vertexIndex += mesh.vertices.length;
							
							//Fill the texcoord array
							if(mesh.texCoords != null)
							{
								assert(combined.texCoords != null);
								System.arraycopy(mesh.texCoords, 0, combined.texCoords, texCoordIndex, mesh.texCoords.length);
								texCoordIndex += mesh.texCoords.length;
							}

							//Fill the normals array
							if(mesh.normals != null)
							{
								assert(combined.normals != null);
								System.arraycopy(mesh.normals, 0, combined.normals, normalIndex, mesh.normals.length);
								// The tangents go at the same offset as the normals, also after a mesh
								// without tangents.
								tangentIndex = binormalIndex = normalIndex;
								normalIndex += mesh.normals.length;
								//Fill the tangents
								if(mesh.tangents != null && mesh.binormals != null)
								{
									assert(combined.tangents != null && combined.binormals != null);
									System.arraycopy(mesh.tangents, 0, combined.tangents, tangentIndex, mesh.tangents.length);
									tangentIndex += mesh.tangents.length;
									System.arraycopy(mesh.binormals, 0, combined.binormals, binormalIndex, mesh.binormals.length);
									binormalIndex += mesh.binormals.length;
								}
							}	
						}
					}
				}
				
				System.gc();

				unchangedMeshes.add(combined);
			}
		}
		
		return unchangedMeshes;
	}
	private static boolean containsFaceInRange(Face[] faces, Face face, int startRange, int endRange)
	{
		for(int i=startRange; i<=endRange; i++)
			if(faces[i] == face)
				return true;
		return false;
	}
}
