/*
 * Builds flat lists of the models and meshes reachable from a model through its links and each
 * mesh's childs, by depth-first recursion into one shared result Vector. Duplicates are filtered
 * by reference identity, with a linear scan of the result before each add, so entries appear in
 * first-visit order. The material filters compare each mesh's materialId with the index of the
 * chosen material in the starting model's material list.
 */
package org.daldador.model.util;

import java.util.Vector;

import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.material.Material;

public final class ListingUtil {
	private ListingUtil() {}
	
	public static Vector<Model> listModels(Model rootModel) {
		// Starts with capacity 1 and grows as models are found.
		final Vector<Model> models = new Vector<Model>(1);
		
		collectModels(rootModel, models);
		models.trimToSize();
		
		return models;
	}

	private static void collectModels(Model currentModel, Vector<Model> models) {
		
		boolean exist = false;
		// Identity check, not equals, so distinct but equal models are both listed; a model
		// already present is not added again, but its links are still visited.
		for (Model model : models) {
			if(model == currentModel) {
				exist = true;
				break;
			}
		}
		if(exist == false) models.add(currentModel);
		
		for (Model model : currentModel.links) {
			collectModels(model, models);
		}
		
	}

	public static Vector<Mesh> listMeshes(Model model) {
		
		// The root model's mesh count only sizes the initial array; linked models and child meshes
		// can add more.
		final Vector<Mesh> meshes = new Vector<Mesh>(model.meshes.size());
		
		collectMeshes(model, meshes);
		meshes.trimToSize();
		
		return meshes;
	}

	private static void collectMeshes(Model currentModel, Vector<Mesh> meshes) {
	
		for (Mesh mesh : currentModel.meshes) {
			collectMesh(currentModel, mesh, meshes);
		}
		
		for (Model model : currentModel.links) {
			collectMeshes(model, meshes);
		}
		
	}

	private static void collectMesh(Model model, Mesh mesh, Vector<Mesh> meshes) {
		boolean exist = false;
		for (Mesh meshInList : meshes) {
			if(meshInList == mesh) {
				exist = true;
				break;
			}
		}
		if(exist == false) meshes.add(mesh);
		
		// Children are collected after their parent, so a parent always comes before its children
		// in the list.
		for (Mesh submesh : mesh.childs) {
			collectMesh(model, submesh, meshes);
		}
	}
	
	public static Vector<Mesh> listMeshesFromMaterial(Model model, Material selectedMaterial) {
		int selectedMaterialId = -1;
		// indexOf matches with equals; a null material or one absent from the list leaves -1 and
		// gives an empty, untrimmed result.
		if(selectedMaterial != null) selectedMaterialId = model.materials.indexOf(selectedMaterial);
		final Vector<Mesh> meshes = new Vector<Mesh>(model.meshes.size());
		
		if(selectedMaterialId != -1) {
			// Only this model's own meshes and their children are searched; links are not followed
			// here.
			for (Mesh mesh : model.meshes) {
				collectMeshByMaterial(model, mesh, meshes, selectedMaterialId);
			}
			meshes.trimToSize();
		}
		
		return meshes;
	}
	
	public static Vector<Mesh> listMeshesFromMaterialRec(Model model, Material selectedMaterial) {
		int selectedMaterialId = -1;
		if(selectedMaterial != null) selectedMaterialId = model.materials.indexOf(selectedMaterial);
		final Vector<Mesh> meshes = new Vector<Mesh>(model.meshes.size());
		
		if(selectedMaterialId != -1) {
			// Follows links as well, but the id comes from the starting model's list and is
			// compared unchanged with the linked models' mesh ids.
			collectMeshesByMaterial(model, meshes, selectedMaterialId);
			meshes.trimToSize();
		}
		
		return meshes;
	}

	private static void collectMeshesByMaterial(Model currentModel, Vector<Mesh> meshes, int selectedMaterialId) {
		
		for (Mesh mesh : currentModel.meshes) {
			collectMeshByMaterial(currentModel, mesh, meshes, selectedMaterialId);
		}
		
		for (Model model : currentModel.links) {
			collectMeshesByMaterial(model, meshes, selectedMaterialId);
		}
		
	}

	private static void collectMeshByMaterial(Model model, Mesh currentMesh, Vector<Mesh> meshes, int selectedMaterialId) {
		if(currentMesh.materialId == selectedMaterialId) {
			boolean exist = false;
			for (Mesh meshInList : meshes) {
				if(meshInList == currentMesh) {
					exist = true;
					break;
				}
			}
			if(exist == false) meshes.add(currentMesh);
		}
		
		// The children of a FRAMES mesh are skipped. The children of other meshes are matched on
		// their own material.
		if (currentMesh.type == Mesh.MeshType.FRAMES) return;
		for (Mesh mesh : currentMesh.childs) {
			collectMeshByMaterial(model, mesh, meshes, selectedMaterialId);
		}
	}

	public static FastVector<Material> listMaterials(Model model) {
		// The clone copies the list's array, so the caller can add or remove entries without
		// touching model.materials; the Material objects themselves are shared.
		return model.materials.clone();
	}

}
