/*
 * Edits a model's material data: it normalizes names read from model files, strips texture maps by
 * type, renames duplicate material names, syncs map alpha with texture alpha, and drops materials
 * that no mesh references. The editing helpers return a count of the changes they made or whether
 * any were made. Texture alpha syncing and the unused-material search recurse into linked models,
 * and the search also recurses into mesh childs. A mesh's materialId is resolved as an index into
 * the root model's material list.
 */
package org.daldador.model.util;

import java.util.List;

import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.material.Map;
import org.daldador.model.material.MapList;
import org.daldador.model.material.Material;

public final class MaterialUtil {
	private MaterialUtil() {}

	/**
	 * A material name as a model file gives it: trimmed, without surrounding quotes.
	 */
	public static String materialName(String rawName) {
		String name = rawName.trim();
		// The length check keeps a lone quote from reaching substring(1, 0), which would throw; a
		// trimmed "Wood" in quotes becomes Wood.
		if(name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) name = name.substring(1, name.length() - 1);
		return name;
	}

	/**
	 * Same, taken from a path or a texture file name: without its folders and/or its extension.
	 */
	public static String materialName(String rawName, boolean removePath, boolean removeExtension) {
		String name = materialName(rawName);
		// Cuts after the last slash or backslash; with neither, the index is -1 and the whole name
		// is kept, so C:\tex\wood.png becomes wood.png.
		if(removePath) name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// The dot must lie past the first character, so .png keeps its leading dot while wood.png
		// becomes wood.
		if(removeExtension && name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
		return name;
	}

	/**
	 * The file name of a texture map as a model file gives it: without quotes and without the
	 * folders, which name places on the authoring machine; textures are looked up in the model's
	 * texture paths.
	 */
	public static String mapFilename(String rawName) {
		return materialName(rawName, true, false);
	}

	public static int removeMaps(Model model, Map.MapType mapType) {
		int count = 0;
		
		for (Material material : model.materials) {
			// Counts the materials for which MapList.remove returned non-null for this type.
			if(material.maps.remove(mapType) != null) count++;
		}
		
		return count;
	}
	
	public static int removeAdvancedMaps(Model model) {
		int count = 0;
		
		for (Material material : model.materials) {
			MapList maps = material.maps;
			// Each of the eight types is removed separately, so one material can add up to 8 to
			// the count.
			if(maps.remove(Map.MapType.NORMAL) != null) count++;
			if(maps.remove(Map.MapType.HEIGHT) != null) count++;
			if(maps.remove(Map.MapType.REFLECT) != null) count++;
			if(maps.remove(Map.MapType.REFRACT) != null) count++;
			if(maps.remove(Map.MapType.OPACITY) != null) count++;
			if(maps.remove(Map.MapType.SPECULAR) != null) count++;
			if(maps.remove(Map.MapType.SHININESS) != null) count++;
			if(maps.remove(Map.MapType.GLOSSINESS) != null) count++;
		}
		
		return count;
	}
	
	public static boolean fixMaterialNames(List<Material> materials) {
		boolean fixed = false;
		
		for(int i=0; i<materials.size(); i++) {
			Material material = materials.get(i);
			String fixedName = material.name;
			int unique = 0;
			while(true) {
				boolean nameUniqued = true;
				// Checks only earlier materials, whose names are already settled, so the first
				// holder of a name keeps it; names A, A, A become A, A (1), A (2), the third
				// trying A and A (1) before A (2) is free.
				for(int j=0; j<i; j++) {
					if(materials.get(j).name.equals(fixedName)) {
						nameUniqued = false;
						break;
					}
				}
				if(nameUniqued == true) {
					break;
				}else {
					unique++;
					// The suffix is built from the material's current name, not from the last
					// candidate, so numbers do not stack into A (1) (2).
					fixedName = String.format("%s (%d)", material.name, unique);
				}
			}
			if(unique > 0) {
				fixed = true;
				material.name = fixedName;
			}
		}
		
		return fixed;
	}
	
	public static int applyTextureAlpha(Model model) {
		int count = 0;

		for(Material material : model.materials) {
			for(Map map : material.maps) {
				//Sync the map alpha with the alpha of its texture
				if(map.map != null && map.mapAlpha != map.map.alpha) {
					map.mapAlpha = map.map.alpha;
					count++;
				}
			}
		}
		// Counts from linked models are computed recursively and added.
		for(Model link : model.links) {
			count += applyTextureAlpha(link);
		}

		return count;
	}

	public static boolean removeUnusedMaterials(Model rootModel) {
		// Starts from a copy of every root material and crosses off each one a mesh uses, so what
		// remains is unused; the removal loop below iterates this copy, not model.materials.
		FastVector<Material> unusedMaterials = ListingUtil.listMaterials(rootModel);
		// rootModel is passed twice so that mesh ids from linked models are also resolved against
		// the root's material list.
		collectModelMaterials(unusedMaterials, rootModel, rootModel);
		unusedMaterials.trimToSize();
		
		if(unusedMaterials.size() > 0) {
			for (Material unusedMaterial : unusedMaterials) {
				RemoveUtil.removeMaterial(rootModel, unusedMaterial);
			}
			return true;
		}
		
		return false;
	}

	private static void collectModelMaterials(List<Material> unusedMaterials, Model rootModel, Model currentModel) {

		for(Mesh mesh : currentModel.meshes) {
			collectMeshMaterials(unusedMaterials, rootModel, mesh);
		}
		
		for(Model currentLink : currentModel.links) {
			collectModelMaterials(unusedMaterials, rootModel, currentLink);
		}
		
	}

	private static void collectMeshMaterials(List<Material> unusedMaterials, Model model, Mesh mesh) {
		if(mesh.materialId != -1) {
			// -1 marks a mesh without a material; remove(Object) takes out one equal entry, so a
			// material used by many meshes is removed once and later uses find nothing.
			unusedMaterials.remove(model.materials.get(mesh.materialId));
		}
		
		for(Mesh currentMesh : mesh.childs) {
			collectMeshMaterials(unusedMaterials, model, currentMesh);
		}
	}

}
