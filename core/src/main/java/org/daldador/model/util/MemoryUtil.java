/*
 * Sums fixed byte counts over a model's name, meshes, materials and maps, linked models,
 * animations, frames and shader configuration, rather than measuring actual heap use. Each
 * reference slot counts 4 bytes, and each non-null object adds its own fields on top; the helpers
 * for strings, lists, arrays, colors, vectors and transforms follow that rule. Meshes and linked
 * models are walked recursively, and each link is summed in full, so a model reached through
 * several links counts once per link.
 */
package org.daldador.model.util;

import java.util.List;

import org.daldador.math.Color3f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Transform;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.shader.ShaderConfig;

/** Rough estimate, in bytes, of the memory used by a model. */
public class MemoryUtil {
	
	public static long memoryUsage(Model model) {
		long memory = 0;
		
		memory += stringSize(model.name);
		memory += listSize(model.meshes);
		// listSize counted only the slots; each mesh's contents are added here.
		if(model.meshes != null) for(Mesh mesh : model.meshes) {
			memory += meshSize(mesh);
		}
		memory += listSize(model.materials);
		if(model.materials != null) for(Material m : model.materials) {
			memory += 4;
			if(m != null) {
				memory += stringSize(m.name);
				memory += colorSize(m.ambient);
				memory += 4; if(m.diffuse != null) memory += 16;
				
				memory += colorSize(m.emission);
				memory += colorSize(m.specular);
				memory += 4;
				memory += 4;
				// One slot per map type value is counted whether or not the material holds that
				// map, and each present map then adds its own fields.
				memory += 4 * Map.MapType.values().length;
				for(Map map : m.maps) {
					memory += 4;
					if(map != null) {
						memory += 4 + stringSize(map.mapName);
						memory += 4; if(map.map != null) memory += 4+4+4+4+4+1;
						memory += 1;
						memory += 4+4+4+4+4;
					}
				}
				memory += 4;
			}
		}
		memory += listSize(model.links);
		if(model.links != null) for(Model submodel : model.links) {
			memory += memoryUsage(submodel);
		}
		memory += listSize(model.animations);
		if(model.animations != null) for(Animation a : model.animations) {
			memory += 4;
			if(a != null) {
				memory += stringSize(a.name);
				memory += 4+4+4+4+4;
			}
		}
		// The reference slot is always counted; the fields are counted only when an animation
		// state exists.
		memory += 4; if(model.animState != null) memory += 1+4+4+4+4;
		
		memory += listSize(model.frames);
		if(model.frames != null) for(Transform frame : model.frames) {
			memory += transformSize(frame);
		}
		
		ShaderConfig shaderConfig = model.shaderConfig;
		memory += 4; if(shaderConfig != null) {
		memory += stringSize(shaderConfig.lightModel);
		memory += stringSize(shaderConfig.textureMapping);
		memory += stringSize(shaderConfig.multiTextureMapping);
		memory += stringSize(shaderConfig.opacityMapping);
		memory += stringSize(shaderConfig.reflectionMapping);
		memory += stringSize(shaderConfig.refractionMapping);
		memory += stringSize(shaderConfig.normalMapping);
		memory += stringSize(shaderConfig.heightMapping);
		}
		
		// Fixed per-model amounts, added whatever the fields hold.
		memory += 4;
		memory += 4;
		memory += 4;
		memory += 4;
		memory += 8;
		memory += 4;
		memory += 4;
		
		return memory;
	}

	private static long transformSize(Transform frame) {
		long sz = 0;
		sz += 4;
		if(frame != null) {
			sz += vectorSize(frame.getPosition());
			sz += 4; if(frame.getQuaternion() != null) sz += 16;
			sz += vectorSize(frame.getScale());
		}
		return sz;
	}

	private static long listSize(List<?> list) {
		long sz = 0;
		// 4 bytes for the reference, then 4 per element slot, 4 for the list object and 8 for its
		// header; a list of 3 gives 4 + 12 + 4 + 8 = 28, and a null list gives 4.
		sz += 4;
		if(list != null) {
			sz += (list.size() << 2);
			sz += 4; //list
			sz += 8; //Object header
		}
		return sz;
	}

	private static long stringSize(String string) {
		long sz = 0;
		sz += 4;
		if(string != null) {
			// 2 bytes per char plus fixed 4 and 12; a three-character string gives 4 + 6 + 4 + 12
			// = 26.
			sz += (string.length() << 1);
			sz += 4;
			sz += 12;
		}
		return sz;
	}
	
	private static long arraySize(Object[] array, int elementLength) {
		long sz = 0;
		sz += 4;
		if(array != null) {
			// Every slot costs 4 and only non-null elements add elementLength; three vertex slots
			// with one null at 12 bytes each give 4 + 12 + 24 = 40.
			sz += 4 * array.length;
			for(int i=0; i<array.length; i++) {
				if(array[i] != null) {
					sz += elementLength;
				}
			}
			return sz;
		}
		return sz;
	}

	private static long meshSize(Mesh mesh) {
		long sz = 0;
		sz += 4;
		if(mesh != null) {
			sz += stringSize(mesh.name);
			sz += 4;
			// SUB_MESH meshes skip the vertex-attribute arrays and skinned vertices; their faces,
			// frames and children are still counted.
			if(mesh.type != Mesh.MeshType.SUB_MESH) {
				sz += arraySize(mesh.vertices,   12);
				sz += arraySize(mesh.texCoords,  8);
				sz += arraySize(mesh.normals,    12);
				sz += arraySize(mesh.tangents,   12);
				sz += arraySize(mesh.binormals,  12);
				sz += 4;
				if(mesh.skinnedVertices != null) {
					sz += 4*mesh.skinnedVertices.length;
					for(int i=0; i<mesh.skinnedVertices.length; i++) {
						if(mesh.skinnedVertices[i] != null) {
							sz += 4;
						}
					}
				}
			}
			sz += 4;
			if(mesh.faces != null) {
				sz += 4*mesh.faces.length;
				for(int i=0; i<mesh.faces.length; i++) {
					if(mesh.faces[i] != null) {
						sz += 4;
						Face f = mesh.faces[i];
						if(f != null) {
							if(f.vertexId != null) sz += 4*f.vertexId.length;
							// An index array that is the same object as one already counted is
							// skipped, so a face reusing vertexId for texture coordinates pays for
							// it once.
							if(f.texCoordsId != null && f.texCoordsId != f.vertexId) sz += 4*f.texCoordsId.length;
							if(f.normalId != null && f.normalId != f.vertexId && f.normalId != f.texCoordsId) sz += 4*f.normalId.length;
						}
					}
				}
			}
			sz += 4;
			if(mesh.frames != null) {
				sz += 4*mesh.frames.size();
				for(Transform frame : mesh.frames) {
					if(frame != null) {
						sz += transformSize(frame);
					}
				}
			}
			sz += 4;
			sz += 1+1;
			sz += 8;
			sz += 4;
			sz += 8;
			// Children are summed recursively with the same rules.
			for(Mesh child : mesh.childs) {
				sz += meshSize(child);
			}
		}
		return sz;
	}

	private static long colorSize(Color3f color) {
		long sz = 0;
		sz += 4;
		// The 4-byte slot is always counted, plus 12 bytes when the color exists.
		if(color != null) sz += 12;
		return sz;
	}

	private static long vectorSize(Vector3f vector) {
		long sz = 0;
		sz += 4;
		if(vector != null) sz += 12;
		return sz;
	}

}
