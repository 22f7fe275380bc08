package org.daldador.model.util;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.daldador.io.log.DebugOutput;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Transform;
import org.daldador.model.material.Material;
import org.daldador.shader.Shader;

public final class RemoveUtil {

	private RemoveUtil() {}

	public static Model removeModel(final Model model, final Model toRemove) {
		if(model.links.contains(toRemove)) {
			if(model.links.remove(toRemove)) return toRemove;
		}

		Model removed;
		for(Model link : model.links) {
			removed = removeModel(link, toRemove);
			if(removed != null) return removed;
		}

		return null;
	}

	public static Mesh removeMesh(final Model model, final Mesh toRemove) {

		Mesh removed = removeMeshFromList(model, model.meshes, toRemove);
		if(removed != null) {
			model.modelUpdated();
			return removed;
		}

		Mesh m;
		for(Model link : model.links) {
			m = removeMesh(link, toRemove);
			if(m != null) {
				model.modelUpdated();
				return m;
			}
		}

		return null;
	}

	private static Mesh removeMeshFromList(Model model, List<Mesh> list, Mesh toRemove) {
		// Only the first match is removed. The search goes depth-first through childs, and the
		// first hit stops it.
		if(list.contains(toRemove)) {
			if(list.remove(toRemove)) return toRemove;
		}

		Mesh mesh;
		for(Mesh child : list) {
			mesh = removeMeshFromList(model, child.childs, toRemove);
			if(mesh != null) return mesh;
		}
		return null;
	}


	/**
	 * Remove the specified element from the list.
	 * <br>-Null if the material isn't indexed.
	 * <br>-The specified material, if successfully removed.
	 */
	public static Material removeMaterial(final Model model, final Material toRemove) {
		if(model.materials.contains(toRemove)) {
			// The index is read before removal because the following materialIds have to be
			// shifted down from that point.
			int id = model.materials.indexOf(toRemove);
			if(model.materials.remove(toRemove)) {
				// The shift is applied to this model and its links only, not to the parents of the
				// model that owned the material.
				shiftMaterialIds(model, id);
				return toRemove;
			}
		}

		for(Model child : model.links) {
			Material removed = removeMaterial(child, toRemove);
			if(removed != null) return removed;
		}
		return null;
	}

	/**
	 * Once a materials is removed from the materials list, the Meshes' <tt>materialId</tt> might have to be adjusted
	 * @param model
	 * @param index
	 */
	private static void shiftMaterialIds(Model model, int index) {
		for(Mesh mesh : model.meshes) {
			shiftMeshMaterialId(model, mesh, index);
		}
		for(Model child : model.links) {
			shiftMaterialIds(child, index);
		}
	}

	private static void shiftMeshMaterialId(Model model, Mesh mesh, int index) {
		// A mesh that used the removed material gets -1 (no material). Higher ids drop by one so
		// they still point at the same material. -1 is never decremented because index is at least
		// 0.
		if(mesh.materialId == index) {
			mesh.materialId = -1;
		}
		if(mesh.materialId > index) {
			mesh.materialId--;
		}
		for(Mesh child : mesh.childs) {
			shiftMeshMaterialId(model, child, index);
		}
	}

	/**
	 * Not supported, always throws.
	 * @param model The model referencing the shader
	 * @param toRemove The shader to remove
	 */
	public static Shader removeShader(Model model, Shader toRemove) {
		throw new RuntimeException("Contact support if you see this message !");
	}

	public static Transform removeTransform(Model model, Mesh mesh, int index) {
		return removeTransformImpl(model, mesh.frames, index);
	}

	public static Transform removeTransform(Model model, int index) {
		return removeTransformImpl(model, model.frames, index);
	}

	public static Transform removeTransformImpl(Model model, List<Transform> frames, int index) {
		if(frames == null || index < 0 || index >= frames.size()) return null;

		Transform removed = frames.remove(index);

		// if a frame is removed, the animations have to be fixed
		if(frames.isEmpty() || model.animations.size() <= 0) return removed;

		// for each anim
		List<Integer> animsToRemove = new Vector<Integer>();
		for(int i = 0; i < model.animations.size(); i++) {
			Animation a = model.animations.get(i);

			boolean changed = false;
			boolean remove = false;

			// if the frame is in the anim
			if(index >= a.start && index <= a.end) {
				// if the anim consists of a single frame
				if(a.start == index && a.end == index) {
					assert(false);
					a.start = -1;
					a.end = -1;
					changed = true;
					remove = true;
				}
				else{
					a.end--;
					changed = true;
				}
			}

			// if the frame is before the anim
			if(!changed && index <= a.start) {
				// Reached only when index equals a.start and the range was not already changed, or
				// when index is below a.start.
				a.start--;
				a.end--;
				changed = true;
			}

			if(remove) {
				animsToRemove.add(i);
			}

			if(changed && !remove) {
				if(a.start > a.end) {
					a.start = a.end;
					assert(false);
				}
				// The loop frame moves down with the frames. If it falls before the start, looping
				// is turned off with -1.
				if(index <= a.loop) {
					a.loop--;
				}
				if(a.loop < a.start) {
					a.loop = -1;
				}
				// if currently playing, restart
				if(model.animState != null && model.animState.getCurrentAnim() == i) {
					model.modelUpdated();
					int current = model.animState.getCurrent();

					// move back one spot if frame is above
					if(current >= index){
						current--;
						if(current > a.end) {
							current = a.end;
						}
						if(current < a.start) {
							current = a.start;
						}
						model.animState.seek(a, current);
					}
				}
			}

		}

		// the reason we must remove the animations later, is so that our list of animations is not messed up while we parse it
		// remove after, in reverse order, from highest to lowest (so in case there are more than 1 removed, everything will be fully in place next removal)
		for(int i = animsToRemove.size() - 1; i >= 0; i--) {
			removeAnimation(model, animsToRemove.get(i));
		}

		return removed;
	}

	public static Animation removeAnimation(Model model, int index) {
		Animation anim;
		anim = model.animations.remove(index);
		// Without animState nothing plays. If the removed animation was playing, nothing is
		// selected afterwards. If a later one was playing, it is selected again at its new index,
		// one lower.
		int currentAnimId = (model.animState == null ? -1 : model.animState.getCurrentAnim());
		if(currentAnimId == index) {
			AnimationUtil.selectAnimation(model, -1);
		} else if(currentAnimId > index) {
			AnimationUtil.selectAnimation(model, currentAnimId - 1);
		}
		return anim;
	}

	/**
	 * Updates the index of materials in the provided object.<br>
	 * This function is provided for debugging purpose only.
	 * @param model The model hierarchy to parse.
	 * @param correspondances A table mapping old indexes to new indexes
	 */
	public static void updateMaterialId(Model model, Map<Integer, Integer> correspondances) {
		for(Mesh mesh : ListingUtil.listMeshes(model)) {
			if(correspondances.containsKey(mesh.materialId)) {
				DebugOutput.printf("Old materialId of %s: %d", new Object[]{mesh.toString(), mesh.materialId});
				mesh.materialId = correspondances.get(mesh.materialId);
				DebugOutput.printf(" | New materialId: %d\n", new Object[]{mesh.materialId});
			}
		}
	}
}
