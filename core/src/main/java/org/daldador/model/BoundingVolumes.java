/*
 * Computes axis-aligned boxes or spheres that enclose a model or mesh hierarchy. It walks meshes,
 * child meshes and linked models recursively, composing a transform matrix at each level. Each
 * entry point creates a new builder, whose build step folds one mesh's face vertices into a
 * running volume. That volume is threaded through every recursive call and returned, so it stays
 * null when nothing contributed. The builder also owns one Transform that serves as scratch for
 * every copyTransform and interpolation in the walk.
 */
package org.daldador.model;

import org.daldador.math.Matrix16f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Transform;
import org.daldador.model.util.AnimationUtil;
import org.daldador.model.util.TransformUtil;
import org.daldador.visibility.BoundingBox;
import org.daldador.visibility.BoundingSphere;
import org.daldador.visibility.IBoundingVolume;

final class BoundingVolumes
{

	private BoundingVolumes()
	{
	}

	protected static final BoundingBox modelBox(Model model, boolean visibleOnly, Animation animation)
	{
		return (BoundingBox) addModelVolume(new BoxBuilder(), model, null, null, true, visibleOnly, animation);
	}

	protected static final BoundingBox modelBoxLocal(Model model, boolean visibleOnly, Animation animation)
	{
		// Passing false skips only this model's own transform; its meshes, child meshes and links
		// still compose theirs below it.
		return (BoundingBox) addModelVolume(new BoxBuilder(), model, null, null, false, visibleOnly, animation);
	}

	protected static final BoundingSphere modelSphere(Model model, boolean visibleOnly, Animation animation)
	{
		return (BoundingSphere) addModelVolume(new SphereBuilder(), model, null, null, true, visibleOnly, animation);
	}

	protected static final BoundingSphere modelSphereLocal(Model model, boolean visibleOnly, Animation animation)
	{
		return (BoundingSphere) addModelVolume(new SphereBuilder(), model, null, null, false, visibleOnly, animation);
	}

	protected static final BoundingBox meshBox(Mesh mesh, boolean skipChildren, boolean visibleOnly)
	{
		// Mesh entries pass no model and no animation, so a FRAMES mesh always takes its first
		// frame. skipChildren affects only this top mesh, since recursive calls pass false.
		return (BoundingBox) addMeshVolume(new BoxBuilder(), null, mesh, null, null, true, skipChildren, visibleOnly, null);
	}

	protected static final BoundingBox meshBoxLocal(Mesh mesh, boolean skipChildren, boolean visibleOnly)
	{
		return (BoundingBox) addMeshVolume(new BoxBuilder(), null, mesh, null, null, false, skipChildren, visibleOnly, null);
	}

	protected static final BoundingSphere meshSphere(Mesh mesh, boolean skipChildren, boolean visibleOnly)
	{
		return (BoundingSphere) addMeshVolume(new SphereBuilder(), null, mesh, null, null, true, skipChildren, visibleOnly, null);
	}

	protected static final BoundingSphere meshSphereLocal(Mesh mesh, boolean skipChildren, boolean visibleOnly)
	{
		return (BoundingSphere) addMeshVolume(new SphereBuilder(), null, mesh, null, null, false, skipChildren, visibleOnly, null);
	}

	private static IBoundingVolume addModelVolume(VolumeBuilder builder, Model model, IBoundingVolume volume, Matrix16f matrix16f,
		boolean applyTransform, boolean visibleOnly, Animation animation)
	{
		// An invisible model and everything under it add nothing; at the top level this leaves the
		// result null.
		if(visibleOnly && !model.isVisible())
		{
			return volume;
		}

		// Keyframe models place their links from the parent's interpolated frame data rather than
		// from each link's own transform.
		if(animation != null && animation.type == Animation.AnimationType.KeyFrame_Md3)
		{
			return addModelMeshes(builder, model, volume, applyTransform
				? TransformUtil.transform(new Matrix16f(), matrix16f, model.copyTransform(builder.transform))
				: matrix16f, visibleOnly, animation);
		}
		else
		{
			// With applyTransform false and no parent matrix, modelMatrix stays null and the
			// builders use vertices as stored.
			Matrix16f modelMatrix = applyTransform
				? TransformUtil.transform(new Matrix16f(), matrix16f, model.copyTransform(builder.transform))
				: matrix16f;

			for(Mesh mesh : model.meshes)
			{
				volume = addMeshVolume(builder, model, mesh, volume, modelMatrix, true, false, visibleOnly, animation);
			}
			for(Model link : model.links)
			{
				// Each link is measured under this model's matrix with its own current animation,
				// so transforms accumulate down a chain of links.
				volume = addModelVolume(builder, link, volume, modelMatrix, true, visibleOnly,
					AnimationUtil.getCurrentAnimation(link));
			}
			return volume;
		}
	}

	/**
	 * Every link reuses linkMatrix and the builder's shared Transform, so each newTransform must
	 * be used up by the recursive call before the next link overwrites it.
	 */
	private static IBoundingVolume addModelMeshes(VolumeBuilder builder, Model model, IBoundingVolume bbox, Matrix16f matrix16f,
		boolean visibleOnly, Animation animation)
	{
		for(Mesh mesh : model.meshes)
		{
			bbox = addMeshVolume(builder, model, mesh, bbox, matrix16f, true, false, visibleOnly, animation);
		}
		Matrix16f linkMatrix = new Matrix16f();

		for(Model link : model.links)
		{
			Matrix16f newTransform = null;
			// A link is posed only when the parent has animation state and the link has frames.
			// Its transform blends the frames at the parent's current and next indices by t and is
			// composed onto the parent matrix; otherwise the link reuses the parent matrix
			// unchanged.
			if(model.animState != null && link.frames != null && link.frames.size() > 0)
			{
				Transform interpolated = builder.transform;
				interpolated.interpolate(link.frames.get(model.animState.getCurrent()), link.frames.get(model.animState.getNext()),
					model.animState.t);

				newTransform = TransformUtil.transform(linkMatrix, matrix16f, interpolated);
			}
			else
			{
				newTransform = matrix16f;
			}

			bbox = addModelMeshes(builder, link, bbox, newTransform, visibleOnly, AnimationUtil.getCurrentAnimation(link));
		}

		return bbox;
	}

	private static IBoundingVolume addMeshVolume(VolumeBuilder builder, Model model, Mesh mesh, IBoundingVolume bbox,
		Matrix16f matrix16f, boolean applyTransform, boolean skipChildren, boolean visibleOnly, Animation animation)
	{
		if(visibleOnly && !mesh.isVisible())
		{
			return bbox;
		}

		// FRAMES meshes hold one child mesh per frame and contribute only frame geometry; their
		// own transform is not composed.
		if(mesh.type == Mesh.MeshType.FRAMES)
		{
			if(animation != null)
			{
				Mesh current = mesh.childs.get(model.animState.getCurrent());
				Mesh next = mesh.childs.get(model.animState.getNext());

				// Both frames start from null so each yields a separate volume; the current one is
				// then interpolated toward the next by t and merged into the running volume.
				IBoundingVolume curvol = builder.build(null, matrix16f, current);
				IBoundingVolume nxtvol = builder.build(null, matrix16f, next);

				curvol.interpolate(nxtvol, model.animState.t);

				if(bbox == null)
				{
					bbox = curvol;
				}
				else
				{
					bbox.concatenate(curvol);
				}

				return bbox;
			}
			else
			{
				return addMeshVolume(builder, model, mesh.childs.get(0), bbox, matrix16f, true, false, visibleOnly, null);
			}
		}
		else
		{

			// Children inherit the composed matrix, so mesh transforms nest down the tree.
			Matrix16f newTransform = applyTransform
				? TransformUtil.transform(new Matrix16f(), matrix16f, mesh.copyTransform(model, builder.transform))
				: matrix16f;

			bbox = builder.build(bbox, newTransform, mesh);

			if(!skipChildren)
			{
				for(Mesh child : mesh.childs)
				{
					bbox = addMeshVolume(builder, model, child, bbox, newTransform, true, false, visibleOnly, animation);
				}
			}

			return bbox;
		}
	}

	/**
	 * Only vertices referenced by a face widen the box. A mesh without faces or vertices leaves
	 * the volume untouched, possibly still null.
	 */
	private final static class BoxBuilder extends VolumeBuilder
	{
		@Override
		public final IBoundingVolume build(IBoundingVolume bbox, Matrix16f matrix16f, Mesh mesh)
		{
			if(mesh.faces == null || mesh.vertices == null)
			{
				return bbox;
			}

			if(bbox == null)
			{
				bbox = BoundingBox.create();
			}

			Vector3f min = ((BoundingBox) bbox).getMin();
			Vector3f max = ((BoundingBox) bbox).getMax();
			// One scratch vector receives each transformed vertex, and its coordinates are read
			// before the next vertex overwrites it.
			Vector3f scratch = new Vector3f();

			for(Face face : mesh.faces)
			{
				if(face == null)
					continue;

				for(int faceVert : face.vertexId)
				{
					Vector3f vec = mesh.vertices[faceVert];
					if(matrix16f != null)
					{
						vec = matrix16f.multiply(scratch, vec);
					}

					float val = vec.getX();
					if(val > max.getX())
						max.setX(val);
					if(val < min.getX())
						min.setX(val);

					val = vec.getY();
					if(val > max.getY())
						max.setY(val);
					if(val < min.getY())
						min.setY(val);

					val = vec.getZ();
					if(val > max.getZ())
						max.setZ(val);
					if(val < min.getZ())
						min.setZ(val);
				}
			}

			return bbox;
		}
	}

	/**
	 * The center is the midpoint of the per-axis extent of face-referenced vertices, and the
	 * radius is the largest distance from that center.
	 */
	private final static class SphereBuilder extends VolumeBuilder
	{
		@Override
		public final IBoundingVolume build(IBoundingVolume bbox, Matrix16f matrix16f, Mesh mesh)
		{
			if(mesh.faces == null || mesh.vertices == null)
			{
				return bbox;
			}

			// Marks each vertex index used by a face, counting a shared vertex once.
			boolean[] face_vertices = new boolean[mesh.vertices.length];
			int number_vertices = 0;

			for(Face face : mesh.faces)
			{
				if(face == null)
					continue;

				for(int faceVert : face.vertexId)
				{
					if(!face_vertices[faceVert])
					{
						face_vertices[faceVert] = true;
						number_vertices++;
					}
				}
			}

			if(number_vertices == 0)
			{
				return bbox;
			}

			Vector3f[] vertices = new Vector3f[number_vertices];

			Vector3f min = null;
			Vector3f max = null;

			int count = 0;
			for(int i = 0; i < mesh.vertices.length; i++)
			{
				if(face_vertices[i])
				{
					Vector3f vec = mesh.vertices[i];

					if(matrix16f != null)
					{
						// A new vector per vertex is needed because each result is kept in
						// vertices for the radius pass; a shared scratch would make every entry
						// identical.
						vec = matrix16f.multiply(new Vector3f(), vec);
					}

					vertices[count++] = vec;

					if(min == null || max == null)
					{
						min = vec.clone();
						max = vec.clone();
					}
					else
					{
						float val = vec.getX();
						if(val > max.getX())
							max.setX(val);
						if(val < min.getX())
							min.setX(val);

						val = vec.getY();
						if(val > max.getY())
							max.setY(val);
						if(val < min.getY())
							min.setY(val);

						val = vec.getZ();
						if(val > max.getZ())
							max.setZ(val);
						if(val < min.getZ())
							min.setZ(val);
					}
				}
			}

			// Example: vertices (0,0,0), (2,0,0) and (0,4,0) give min (0,0,0) and max (2,4,0). The
			// center is (1,2,0), and each vertex lies √5 (about 2.24) away, which becomes the
			// radius.
			Vector3f center = max.add(min).divide(2.0f);

			float radius = 0.0f;

			// Walking the marks in the same index order as the fill loop keeps count aligned with
			// the stored vertices.
			count = 0;
			for(int i = 0; i < face_vertices.length; i++)
			{
				if(face_vertices[i])
				{
					Vector3f vec = vertices[count++];

					float d = vec.distance(center);
					if(d > radius)
					{
						radius = d;
					}
				}
			}

			IBoundingVolume tempsphere = new BoundingSphere(center, radius);

			if(bbox == null)
			{
				bbox = tempsphere;
			}
			else
			{
				bbox.concatenate(tempsphere);
			}

			return bbox;
		}
	}

	/**
	 * The builder holds the scratch Transform, so one instance serves one walk; each entry point
	 * creates its own.
	 */
	private abstract static class VolumeBuilder
	{
		protected Transform transform = new Transform();

		public abstract IBoundingVolume build(IBoundingVolume volume, Matrix16f matrix16f, Mesh mesh);
	}

}
