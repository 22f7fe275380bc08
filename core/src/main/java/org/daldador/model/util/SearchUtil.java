package org.daldador.model.util;

import org.daldador.model.Mesh;
import org.daldador.model.Model;

public class SearchUtil {
	public static Model getModel(final Model model, final String name) {
		// Null-safe in both directions: a null name matches only models whose name is null.
		if(model.name == name || (name != null && name.equals(model.name))) return model;

		Model sub;
		for(Model child : model.links) {
			sub = getModel(child, name);
			if(sub != null) return sub;
		}
		return null;
	}

	/**
	 * Get a mesh by its name.
	 *
	 * @param model
	 * @param name
	 * @return the mesh, Or null if none.
	 */
	public static Mesh getMesh(final Model model, final String name) {
		Mesh res;

		// Search in Meshes
		for(Mesh mesh : model.meshes) {
			res = findMeshByName(model, mesh, name);
			if(res != null) return res;
		}

		// Search in Links (and submeshes)
		for(Model submodel : model.links) {
			res = getMesh(submodel, name);
			if(res != null) return res;
		}

		return null;
	}

	/**
	 * Finds a mesh name in a root mesh (and all it's children).
	 *
	 * @param model
	 * @param mesh
	 * @param name
	 * @return NULL if not mathced, or the matched mesh object.
	 */
	private static Mesh findMeshByName(final Model model, final Mesh mesh, final String name) {
		// Null-safe in both directions: a null name matches only meshes whose name is null.
		if(name == mesh.name || (name != null && name.equals(mesh.name))) return mesh;

		// seek one children down
		for(Mesh child : mesh.childs) {
			final Mesh res = findMeshByName(model, child, name);
			if(res != null) return res;
		}

		// nothing found
		return null;
	}

	/**
	 * Recursive search for a mesh's parent.
	 *
	 * @param model
	 * @param mesh
	 * @return The mesh's parent, which can be multiple levels up or be non-existant
	 * (which returns NULL).
	 */
	public static Mesh getMeshParent(final Model model, final Mesh mesh) {
		Mesh parent;

		// Check children
		for(Mesh current : model.meshes) {
			// A null parent passed in for top-level meshes means a mesh found at the top level
			// returns null, the same as not found.
			parent = findMeshParent(null, current, mesh);
			if(parent != null) return parent;
		}

		// Check links
		for(Model link : model.links) {
			parent = getMeshParent(link, mesh);
			if(parent != null) return parent;
		}

		return null;
	}

	private static Mesh findMeshParent(Mesh parent, Mesh current, Mesh mesh) {
		// return parent if found
		if(current == mesh) return parent;

		// iterate our child meshes
		Mesh sub;
		for(Mesh child : current.childs) {
			sub = findMeshParent(current, child, mesh);
			if(sub != null) return sub;
		}

		// not found
		return null;
	}

}
