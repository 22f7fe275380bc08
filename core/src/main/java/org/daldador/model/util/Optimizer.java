/*
 * Picks an option bitmask for a model and runs the optimization passes that mask selects.
 * getBestOptions returns one of three presets: the octree preset if any two plain meshes share one
 * vertex array, otherwise the animated or static preset. optimize reads each bit and calls the
 * matching helper pass. optimizeMemory walks the model and its links, nulling mesh data that the
 * model's shader, light and animation settings leave unused.
 */
package org.daldador.model.util;

import java.util.Vector;

import org.daldador.math.Vector2f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;

/**
 * Utility class for models optimizations.<br>
 * Those are used by the model converters.<br>
 */
public final class Optimizer {
	private Optimizer() {}

	public static final int OPTIMIZER_OPTION_REMOVEINVISIBLE	= 1 << 8;
	public static final int OPTIMIZER_OPTION_REMOVEADVANCEDMAP = 1 << 9;


	/**
	 * Equal to 255 without bits 0x01 and 0x02, so animated models keep their animation and
	 * transforms.
	 */
	public static final int OPTIMIZER_PRESET_ANIMATED = 	252;

	/**
	 * Options used for static objects (ie. Preferable for standard meshes)
	 */
	public static final int OPTIMIZER_PRESET_STATIC	= 255;

	/**
	 * Sets bits 0x01, 0x02, 0x04, 0x08, 0x20 and 0x40, leaving out unused-vertex removal (0x10)
	 * and mesh merging (0x80); no preset reaches 256 or 512.
	 */
	public static final int OPTIMIZER_PRESET_OCTREE	= 111;


	public static int getBestOptions(final Model model) {
		// Search for shared vertices
		boolean foundShared = false;
		Vector<Mesh> meshes = ListingUtil.listMeshes(model);

		for(int i = meshes.size() - 1; i >= 0; i--) {
			if(meshes.get(i).type != Mesh.MeshType.MESH) meshes.remove(i);
		}

		checkSharedVertices:
			for(int i = meshes.size() - 1; i >= 0; i--) {
				Mesh mesh = meshes.get(i);
				// Le lien entre les meshes se fait par les vertex et non par les faces
				if(mesh.vertices != null) {
					for(int j = i - 1; j >= 0; j--) {
						Mesh other = meshes.get(j);

						// Reference comparison: meshes count as sharing only when they hold the
						// very same array object, and the labelled break stops at the first such
						// pair.
						if(mesh.vertices == other.vertices) {
							foundShared = true;
							break checkSharedVertices;
						}
					}
				}
			}

		if(foundShared) {
			return OPTIMIZER_PRESET_OCTREE;
		}

		if(model.hasAnimation()) {
			return OPTIMIZER_PRESET_ANIMATED;
		} else {
			return OPTIMIZER_PRESET_STATIC;
		}
	}

	/**
	 * Passes run in this fixed order whatever bits are set, so options 0x21 removes animation
	 * before reorganizing models.
	 */
	public static void optimize(Model model, int options) {
		if((options & 0x01) != 0) {
			AnimationUtil.removeAnimation(model);
		}
		if((options & 0x02) != 0) {
			TransformUtil.applyTransforms(model);
		}
		if((options & 0x04) != 0) {
			MaterialUtil.removeUnusedMaterials(model);
		}
		if((options & 0x10) != 0) {
			MeshUtil.removeUnusedVertices(model);
		}
		if((options & 0x20) != 0) {
			ModelUtil.reorganizeModels(model);
		}
		if((options & 0x40) != 0) {
			MeshUtil.reorganizeMeshes(model);
		}
		if((options & 0x80) != 0) {
			MeshUtil.mergeMeshes(model);
		}
		if((options & OPTIMIZER_OPTION_REMOVEINVISIBLE) != 0) {
			ModelUtil.removeInvisibleModelsAndMeshes(model);
		}
		if((options & OPTIMIZER_OPTION_REMOVEADVANCEDMAP) != 0) {
			MaterialUtil.removeAdvancedMaps(model);
		}

	}


	/**
	 * Reduce the memory footprint of the model.
	 */
	public static void optimizeMemory(Model model) {
		if(!model.isUseShaders()) {
			for(Mesh mesh : model.meshes) {
				clearTangents(mesh);
			}
		}

		if(!model.isUseLight()) {
			for(Mesh mesh : model.meshes) {
				clearNormals(mesh);
			}
		}

		if(model.skeleton != null) {
			model.skeleton.boneHierarchy = null;
		}

		// With no animation state the model is treated as static, so skeleton and skinned data go.
		if(model.animState == null) {
			model.skeleton = null; // Skeleton is useless for static models

			for(Mesh mesh : model.meshes) {
				clearSkinnedVertices(mesh);
			}


			// Vertex arrays are dropped only when the renderer reports holding vertex data of its
			// own.
			if(model.renderer != null && model.renderer.hasVertexDatas()) {
				for(Mesh mesh : model.meshes) {
					clearVertexData(mesh);
				}
			}
		}

		// Each link is checked against its own shader, light and animation settings, not the
		// parent's.
		for(Model child : model.links) {
			optimizeMemory(child);
		}
	}

	private static void clearTangents(Mesh mesh) {
		mesh.tangents = null;
		mesh.binormals = null;

		for(Mesh child : mesh.childs) {
			clearTangents(child);
		}
	}

	private static void clearNormals(Mesh mesh) {
		mesh.normals = null;

		for(Mesh child : mesh.childs) {
			clearNormals(child);
		}
	}

	private static void clearSkinnedVertices(Mesh mesh) {
		mesh.skinnedVertices = null;

		for(Mesh child : mesh.childs) {
			clearSkinnedVertices(child);
		}
	}

	private static void clearVertexData(Mesh mesh) {
		if(mesh.vertices != null) {
			mesh.vertices = null;
		}
		if(mesh.texCoords != null) {
			// Texture coordinates become an empty array rather than null, unlike the other arrays.
			mesh.texCoords = new Vector2f[0];
		}
		if(mesh.normals != null) {
			mesh.normals = null;
		}
		if(mesh.tangents != null) {
			mesh.tangents = null;
		}
		if(mesh.binormals != null) {
			mesh.binormals = null;
		}
		for(Mesh child : mesh.childs) {
			clearVertexData(child);
		}
	}
}
