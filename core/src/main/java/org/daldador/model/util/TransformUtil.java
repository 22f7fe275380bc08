/*
 * Bakes model, mesh and link transforms into vertex data, or into per-frame transforms where a
 * model or mesh is animated. It also moves a model so that a chosen point of its bounding box sits
 * at the origin. applyTransforms starts a recursive walk with no incoming matrix. At each level,
 * transform() combines the matrix passed down with that level's own transform, and the result goes
 * on to meshes, child meshes and linked models. A model or mesh that changed is notified through
 * modelUpdated or meshUpdated once its own pass ends.
 */
package org.daldador.model.util;

import org.daldador.math.Matrix16f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Mesh.MeshType;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Transform;
import org.daldador.visibility.BoundingBox;

/**
 * Supplies methods to transform the model with the specified transformation, set or
 * access transform data.<br>
 */
public final class TransformUtil {
	/**
	 * Holds only static helpers; the private constructor blocks instances.
	 */
	private TransformUtil() {
	}

	/**
	 * @param result
	 *            the matrix receiving the result
	 * @param model
	 *            if <i>model==null</i> then <i>result = transformation</i> if
	 *            <i>transformation==null</i> then <i>result = model</i>
	 * @param transformation
	 * @return Returns the result
	 */
	public static Matrix16f transform(final Matrix16f result, final Matrix16f model, final Transform transformation) {
		// With no usable transformation, the result is just the model matrix, or null when that is
		// also missing. Callers pass that null on as "no transform", so every later step checks
		// for it. Example: a null model and a Transform without a matrix return null, not an
		// identity.
		if (transformation == null || !transformation.hasMatrix()) {
			if (model == null)
				return null;
			if (result != model)
				result.copyFrom(model);
			return result;
		}
		// Only the transformation exists, so its matrix is written into result.
		if (model == null) {
			transformation.copyMatrix(result);
			return result;
		}
		// Both exist, so Transform.multiplyMatrix writes their combination into result.
		Transform.multiplyMatrix(result, model, transformation);
		return result;
	}

	/**
	 * Applies the transformation used in vertices of Meshs. This has effect on next
	 * calculations based on the vertices data.<br>
	 * This method is used when you only perform translations/rotations to a model,
	 * then you can bake all of these transformation in vertex data directly.<br>
	 * To finish, it calls {@link Model#modelUpdated()}<br>
	 * <br>
	 * Frames are extracted, but animation datas not.<br>
	 */
	public static boolean applyTransforms(final Model model) {
		// Starts with no incoming matrix and a null animation, so the MD3 key-frame path cannot be
		// taken for the root; the root's own transform is the first one baked.
		return TransformUtil.applyTransformsToModel(model, null, null);
	}

	/**
	 * Chooses one of three paths by animation data. An animated model with more than one frame
	 * keeps its vertices and only has each frame combined with the incoming matrix. A model
	 * without animation data, or whose current animation is not KeyFrame_Md3, bakes its own
	 * transform plus the incoming one into its meshes and recurses into its links. Otherwise the
	 * incoming matrix, folded with the single frame if there is one, goes to the meshes, while
	 * links only get their frames combined.
	 */
	private static boolean applyTransformsToModel(final Model model, Matrix16f transform, final Animation currentAnimation) {
		boolean updated = false;
		final boolean hasAnimDatas = AnimationUtil.hasAnimDatas(model);

		final boolean isKeyFrameMd3 = currentAnimation != null
				&& currentAnimation.type == Animation.AnimationType.KeyFrame_Md3;

		final Matrix16f tempMat = new Matrix16f();
		// The frames stay because animation selects among them. With a null incoming matrix there
		// is nothing to fold in, and updated stays false.
		if (hasAnimDatas && model.frames!=null && model.frames.size() > 1) {
			if (transform!=null) {
				for (final Transform frame:model.frames) {
					frame.copyFrom(Transform.createFromMatrix(TransformUtil.transform(tempMat, transform, frame)));
				}
				updated = true;
			}
		} else if (!hasAnimDatas || !isKeyFrameMd3) {
			// tempMat now holds the incoming matrix combined with the model's own transform, or
			// null if neither has a matrix. The model's transform is baked from here on, so its
			// frames are cleared.
			transform = TransformUtil.transform(tempMat, transform, model.copyTransform(new Transform()));
			model.frames = null;
			for (final Mesh mesh:model.meshes)
				updated |= TransformUtil.applyTransformsToMesh(model, mesh, transform, currentAnimation, hasAnimDatas);
			for (final Model link:model.links)
				updated |= TransformUtil.applyTransformsToModel(link, transform, AnimationUtil.getCurrentAnimation(link));
		} else {
			// Reaching here needs animation data, a KeyFrame_Md3 animation and at most one frame,
			// because the first path takes larger frame lists. Without an incoming matrix nothing
			// changes.
			if (transform!=null) {
				if (model.frames!=null && model.frames.size() > 0) {
					if (model.frames.size() != 1)
						// safe check
						throw new RuntimeException("Unexpected exception in TransformUtil:99");
					// The frame is folded into a new matrix rather than tempMat. The link loop
					// below writes into tempMat, so this way it never reads and writes the same
					// matrix.
					transform = TransformUtil.transform(new Matrix16f(), transform, model.frames.get(0));
					model.frames = null;
				}
				for (final Mesh mesh:model.meshes) {
					// The mesh results are not collected here; updated is set to true below
					// regardless.
					TransformUtil.applyTransformsToMesh(model, mesh, transform, currentAnimation, hasAnimDatas);
				}
				for (final Model link:model.links) {
					// Link vertices are not baked on this path; only each link frame is combined
					// with the matrix.
					for (final Transform frame:link.frames) {
						frame.copyFrom(Transform.createFromMatrix(TransformUtil.transform(tempMat, transform, frame)));
					}
				}
				updated = true;
			}
		}
		if (updated)
			model.modelUpdated();
		return updated;
	}

	/**
	 * Mirrors the model path for one mesh. In an animated model, a mesh with several frames only
	 * has its frames combined. Otherwise the mesh's own transform is folded in and its frames are
	 * cleared. FRAMES meshes then bake the result into each child's data without applying the
	 * children's own transforms. MESH meshes bake their own data and recurse into MESH children,
	 * so transforms build up down the tree. Meshes of any other type only lose their frames.
	 */
	private static boolean applyTransformsToMesh(final Model model,
			final Mesh mesh, Matrix16f transform,
			final Animation currentAnimation, final boolean modelHasAnimDatas) {
		boolean updated = false;
		final Matrix16f tempMat = new Matrix16f();
		if (modelHasAnimDatas && mesh.frames!=null && mesh.frames.size() > 1) {
			if (transform!=null) {
				for (final Transform frame:mesh.frames) {
					frame.copyFrom(Transform.createFromMatrix(TransformUtil.transform(tempMat, transform, frame)));
				}
				updated = true;
			}
		} else {
			// transform comes back null when neither the incoming matrix nor the mesh has one,
			// which is why each bake below is guarded.
			transform = TransformUtil.transform(tempMat, transform, mesh.copyTransform(model, new Transform()));
			mesh.frames = null;
			if (mesh.type == MeshType.FRAMES) {
				for (final Mesh childMesh:mesh.childs) {
					if (transform!=null) {
						updated |= TransformUtil.transformMeshData(childMesh, transform);
					}
				}
			} else if (mesh.type == MeshType.MESH) {
				if (transform!=null) {
					updated |= TransformUtil.transformMeshData(mesh, transform);
				}
				for (final Mesh childMesh:mesh.childs) {
					if (childMesh.type == MeshType.MESH) {
						updated |= TransformUtil.applyTransformsToMesh(model, childMesh, transform, currentAnimation, modelHasAnimDatas);
					}
				}
			}
		}
		if (updated)
			mesh.meshUpdated();
		return updated;
	}

	/**
	 * Positions use the matrix as given, and they are transformed before the matrix is replaced.
	 * The inverse transpose is computed once, and only when a direction array exists. Returns
	 * false for a mesh with no vertex or direction arrays.
	 */
	private static boolean transformMeshData(final Mesh mesh, Matrix16f transform) {
		boolean updated = false;
		if (mesh.vertices!=null) {
			TransformUtil.transformVectors(mesh.vertices, transform, false);
			updated = true;
		}

		if (mesh.normals!=null || mesh.tangents!=null || mesh.binormals!=null) {
			// direction vectors are transformed by the inverse transpose
			transform = transform.inverseTranspose();
			// Directions are renormalised because a scaling matrix changes their length.
			if (mesh.normals!=null)	{TransformUtil.transformVectors(mesh.normals, transform, true);updated = true;}
			if (mesh.tangents!=null)	{TransformUtil.transformVectors(mesh.tangents, transform, true);updated = true;}
			if (mesh.binormals!=null)	{TransformUtil.transformVectors(mesh.binormals, transform, true);updated = true;}
		}
		return updated;
	}
	
	private static void transformVectors(final Vector3f[] vectors, final Matrix16f transform,
			final boolean normalize) {
		// Each element is replaced in the array itself; an empty array leaves nothing to do.
		for (int i = 0; i < vectors.length; i++) {
			// Writes a fresh vector, as meshes may share vector objects that must move only once.
			final Vector3f v = vectors[i] = transform.multiply(new Vector3f(), vectors[i]);
			if (normalize)
				v.normalize();
		}
	}

	/**
	 * Moves the <code>model</code> to the desired <code>position</code>
	 */
	public static boolean moveModelTo(final Model model, final BoundingBoxPosition position) {
		Transform tr = null;
		final BoundingBox boundingBox = (BoundingBox)model.getBoundingVolume(785);

		// The translation is the negated target point. Example: a box with min (-1,0,-1), max
		// (3,4,5) and center (1,2,2) gives (1,0,1) for Origin and (-1,-2,-2) for Center.
		// BottomCenter takes the center with the minimum y, (1,0,2), and gives (-1,0,-2).
		switch (position) {
			case Origin:
				tr = new Transform();
				tr.setPosition(boundingBox.getMin().clone().multiply(-1.0F));
				break;
			case Center:
				tr = new Transform();
				tr.setPosition(boundingBox.getCenter().multiply(-1.0F));
				break;
			case BottomCenter:
				tr = new Transform();
				tr.setPosition(boundingBox.getCenter().setY(boundingBox.getMin().getY()).multiply(-1.0F));
				break;
			default:
				break;
		}

		// The move is recorded in the model's frames, not in vertex data. The method returns false
		// only when no case matched.
		if (tr!=null) {
			TransformUtil.concatModelTransform(tr, model);
		}
		return tr!=null;
	}

	/**
	 * An existing frame list gets the translation concatenated onto each frame. A missing or empty
	 * list stores the passed Transform object itself as the only frame, so the caller must not
	 * reuse that object.
	 */
	private static void concatModelTransform(final Transform transform, final Model model) {
		if (model.frames==null) {
			model.frames = new FastVector<Transform>(1);
		}
		if (model.frames.size() > 0) {
			for (final Transform frame:model.frames) {
				frame.concat(transform);
			}
		} else {
			model.frames.add(transform);
		}
		model.modelUpdated();
	}

	/**
	 * Selects the bounding-box point that moveModelTo places at the origin: the minimum corner,
	 * the center, or the center of the bottom face.
	 */
	public static enum BoundingBoxPosition {
		Origin, Center, BottomCenter
	}
}
