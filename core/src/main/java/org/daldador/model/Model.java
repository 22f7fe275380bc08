/*
 * A 3D model: its materials, a tree of meshes, an optional skeleton, animations with per-frame
 * transforms, and linked child models that make a tree of models. Counting, depth, update and
 * synchronization calls walk the meshes and recurse through every link. One int flag holds the
 * render switches together with three "changed" bits. The setters and modelUpdated raise those
 * bits, and synchronizeGeometry and synchronizeVisibility clear them and drop the cached bounding
 * volumes. getBoundingVolume computes each of its eight volume kinds on first request and keeps it
 * in a transient field until one of those calls resets it to null.
 */
package org.daldador.model;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Iterator;

import org.daldador.io.log.DebugOutput;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.Transform;
import org.daldador.model.animation.skeleton.Skeleton;
import org.daldador.model.material.Material;
import org.daldador.model.renderer.IModelRenderer;
import org.daldador.model.renderer.IRendererData;
import org.daldador.model.ressources.MediaManager;
import org.daldador.model.util.AnimationUtil;
import org.daldador.model.util.FastVector;
import org.daldador.model.util.RemoveUtil;
import org.daldador.shader.ShaderConfig;
import org.daldador.visibility.BoundingBox;
import org.daldador.visibility.BoundingSphere;
import org.daldador.visibility.IBoundingVolume;
import org.daldador.visibility.ICullableNode;

/**
 * 
 * This class represent a Model.<br>
 * <br>
 * 
 */
public class Model implements Serializable, Cloneable, Remote, I3DObject, ICullableNode<Mesh>
{
	private static final long serialVersionUID = 259L;

	/** Model name (optional) */
	public String name;

	/**
	 * After addLink this may be the same list object as a parent's or link's list, because
	 * propagateMaterials assigns the reference instead of copying; adding a material through one
	 * model then shows up in the others.
	 */
	public FastVector<Material> materials;
	public FastVector<Mesh> meshes;

	/** Skeleton is used for animation (optional) */
	public Skeleton skeleton;

	/** Linked Models */
	public FastVector<Model> links;

	/** Animations (optional) */
	public FastVector<Animation> animations;

	/** Animation State (optional) */
	public AnimationState animState;

	/** Transform (translation, rotation) for each frames */
	public FastVector<Transform> frames;

	/**
	 * Transient, like the caches and renderer fields below, so Java serialization leaves it null
	 * in a read model.
	 */
	public transient ShaderConfig shaderConfig;

	public RenderMode renderMode = RenderMode.Solid;
	/**
	 * Bit set built from the FLAG_ constants at the end of the class; the accessors below are the
	 * only code that reads or changes it.
	 */
	private int flag;

	public transient MediaManager medias;

	public IModelPlugin plugin;

	/**
	 * Lazily built bounding volumes, where null means "not computed yet"; the _Visible variants
	 * only cover visible parts, and modelUpdated and the synchronize methods reset them.
	 */
	protected transient BoundingBox aabb;
	protected transient BoundingBox aabb_Visible;
	protected transient BoundingBox obb;
	protected transient BoundingBox obb_Visible;

	protected transient BoundingSphere aasphere;
	protected transient BoundingSphere aasphere_Visible;
	protected transient BoundingSphere osphere;
	protected transient BoundingSphere osphere_Visible;

	/**
	 * Its lastUpdate counter is increased by modelUpdated so a renderer can tell that the geometry
	 * changed.
	 */
	public transient IRendererData rendererData;
	public transient IModelRenderer renderer;

	public enum RenderMode
	{
		Solid, SolidOutlined, Transparent, TransparentOutlined, Wire, Point, WireBoundingVolume, TransparentBoundingVolume,
		TransparentBoundingVolumeOutlined, Solid_WireBoundingVolume, Solid_TransparentBoundingVolume,
		Solid_TransparentBoundingVolumeOutlined, TBN, Solid_TBN, SolidOutlined_TBN
	}

	/**
	 * Only this model's top-level meshes; child meshes and linked models are not included.
	 */
	public Iterator<Mesh> getNodes()
	{
		return meshes.iterator();
	}

	/**
	 * Used by clone, which replaces every field afterwards, so the null media manager given here
	 * does not last.
	 */
	private Model()
	{
		this(null);
	}

	public Model(MediaManager medias)
	{
		materials = new FastVector<Material>(0);
		meshes = new FastVector<Mesh>(0);
		links = new FastVector<Model>(0);
		animations = new FastVector<Animation>(0);
		renderMode = RenderMode.Solid;
		// A new model starts visible with two-sided lighting; culling, back-face culling, lights,
		// shaders and debug drawing start off.
		flag = FLAG_VISIBLE | FLAG_TWOSIDED_LIGHTNING;
		this.medias = medias;
	}

	/**
	 * @return The Name of the Model;
	 */
	@Override
	public final String toString()
	{
		if(this.name == null) return "null";
		else return this.name;
	}

	/**
	 * Builds a copy through each member's own clone, keeping nulls as null; the renderer and its
	 * data are the only members taken by reference.
	 */
	@Override
	public Model clone()
	{
		Model model = new Model();
		model.name = this.name;
		model.meshes = (this.meshes == null) ? null : this.meshes.clone();
		model.materials = (this.materials == null) ? null : this.materials.clone();
		model.links = (this.links == null) ? null : this.links.clone();
		// Each link is replaced by its own clone, so the copy gets separate linked Model objects
		// and the recursion clones the whole link tree.
		for(int i = 0; model.links != null && i < model.links.size(); i++)
			model.links.set(i, model.links.get(i).clone());
		model.animations = (this.animations == null) ? null : this.animations.clone();
		model.animState = (this.animState == null) ? null : this.animState.clone();
		model.frames = (this.frames == null) ? null : this.frames.clone();

		model.aabb = (this.aabb == null) ? null : this.aabb.clone();
		model.aabb_Visible = (this.aabb_Visible == null) ? null : this.aabb_Visible.clone();
		model.obb = (this.obb == null) ? null : this.obb.clone();
		model.obb_Visible = (this.obb_Visible == null) ? null : this.obb_Visible.clone();
		model.aasphere = (this.aasphere == null) ? null : this.aasphere.clone();
		model.aasphere_Visible = (this.aasphere_Visible == null) ? null : this.aasphere_Visible.clone();
		model.osphere = (this.osphere == null) ? null : this.osphere.clone();
		model.osphere_Visible = (this.osphere_Visible == null) ? null : this.osphere_Visible.clone();

		model.shaderConfig = (this.shaderConfig == null) ? null : this.shaderConfig.clone();
		model.medias = (this.medias == null) ? null : this.medias.clone();

		model.renderMode = this.renderMode;
		model.flag = this.flag;

		model.plugin = (this.plugin == null) ? this.plugin : this.plugin.clone();

		model.skeleton = (this.skeleton == null) ? this.skeleton : this.skeleton.clone();

		// Renderer and renderer data stay shared with the original, so releasing one through
		// unload affects both models.
		model.renderer = this.renderer;

		model.rendererData = this.rendererData;

		return model;
	}

	/**
	 * Takes every field by reference without copying, so both models share lists, caches, renderer
	 * and media manager afterwards; ModelOctree.create relies on this and then gives the result
	 * new mesh and link lists.
	 */
	public Model copyFrom(Model from)
	{
		this.name = from.name;
		this.meshes = from.meshes;
		this.materials = from.materials;
		this.links = from.links;
		this.animations = from.animations;
		this.animState = from.animState;
		this.frames = from.frames;

		this.aabb = from.aabb;
		this.aabb_Visible = from.aabb_Visible;
		this.obb = from.obb;
		this.obb_Visible = from.obb_Visible;
		this.aasphere = from.aasphere;
		this.aasphere_Visible = from.aasphere_Visible;
		this.osphere = from.osphere;
		this.osphere_Visible = from.osphere_Visible;

		this.shaderConfig = from.shaderConfig;
		this.medias = from.medias;

		this.renderMode = from.renderMode;
		this.flag = from.flag;

		this.plugin = from.plugin;

		this.skeleton = from.skeleton;
		this.renderer = from.renderer;
		this.rendererData = from.rendererData;

		return this;
	}

	/**
	 * Restores what Java serialization leaves out of a read model: the meshes' cached vertex
	 * counts, which must start unknown.
	 */
	public void initialize()
	{
		for(Mesh mesh : meshes)
			initialize(mesh);
		for(Model link : links)
			link.initialize();
	}

	/**
	 * Recurses through the child meshes so that every mesh in the tree has its cached infos reset.
	 */
	private static void initialize(Mesh mesh)
	{
		mesh.resetInfos();
		for(Mesh child : mesh.childs)
			initialize(child);
	}

	/**
	 * Turns the shader flag off and releases the renderer if one is set; linked models are not
	 * unloaded here.
	 */
	public void unload()
	{
		setUseShaders(false);
		if(renderer != null) renderer.release();
	}

	public void addLink(Model linkToAdd)
	{
		addLink(null, linkToAdd);
	}

	/**
	 * 
	 * @param parentModel
	 *            If not <code>null</code>, the material indices of the link will be remapped to the materials of
	 *            parentModel.
	 * @param linkToAdd
	 *            Model to link
	 */
	public void addLink(Model parentModel, Model linkToAdd)
	{
		// The link is appended before any remapping, so it is in the list even when parentModel is
		// null.
		links.add(linkToAdd);

		boolean ressourceHasChanged = false;
		if(parentModel != null)
		{
			Model link = linkToAdd;
			Model model = parentModel;
			FastVector<Material> materials = model.materials;

			if(link.materials != null)
			{
				// Maps each of the link's material indices to an index in the parent's list,
				// reusing equal materials and appending new ones; for example, parent [A, B] and
				// link [B, C] give {0→1, 1→2}, append C as index 2 and mark the resources as
				// changed.
				HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
				for(int oldIndex = 0; oldIndex < link.materials.size(); oldIndex++)
				{
					Material mat = link.materials.get(oldIndex);
					int newIndex;
					if((newIndex = materials.indexOf(mat)) < 0)
					{
						newIndex = materials.size();
						materials.add(mat);
						ressourceHasChanged = true;
					}
					DebugOutput.printf("Old materialId: %d | New materialId: %d\n", oldIndex, newIndex);
					map.put(oldIndex, newIndex);
				}

				RemoveUtil.updateMaterialId(link, map);
			}

			// Media managers are compared by identity; only different managers are asked to share
			// resources, and a true answer counts as a change.
			if(model.medias != link.medias) if(model.medias.shareRessources(link.medias)) ressourceHasChanged = true;
		}

		// When the parent's resources changed, its material list is pushed to its whole link tree,
		// the new link included; otherwise only the new link and its own links receive this
		// model's list.
		if(ressourceHasChanged)
		{
			propagateMaterials(parentModel, parentModel);
		}
		else
		{
			propagateMaterials(this, linkToAdd);
		}
	}

	/**
	 * Sets the list reference on child and every model below it, so they all share parent's one
	 * list.
	 */
	private static void propagateMaterials(Model parent, Model child)
	{
		child.materials = parent.materials;

		for(Model link : child.links)
		{
			propagateMaterials(parent, link);
		}
	}

	/**
	 * Updates Model (and all linked Models) for a new Frame (if necessary)
	 * 
	 * @return <code>true</code> if Model is updated
	 */
	public boolean update(long elapsedTime)
	{
		// Advances the current animation by elapsedTime milliseconds; for example, at 25 fps one
		// frame lasts 40 ms, so t = 0.5 plus 100 ms gives 3.0, which moves three frames and leaves
		// t = 0.0, while t = 0.2 plus 30 ms gives 0.95 and moves no frame.
		boolean updated = false;
		if(animState != null && animState.isActive() && animState.getCurrentAnim() > -1)
		{
			if(elapsedTime > 0)
			{
				Animation anim = animations.get(animState.getCurrentAnim());
				// An animation with the same start and end frame has nothing to step through and
				// is skipped.
				if(anim.start != anim.end)
				{
					float rate = 1000.f / anim.fps;
					float newTime = animState.t + elapsedTime / rate;
					int deltaFrame = (int) newTime;

					if(deltaFrame > 0) animState.updateCurrent(anim, deltaFrame);
					// Only the fraction between frames is kept in t, which copyTransform later
					// uses as the interpolation weight.
					animState.t = newTime % 1.0f;

					for(Mesh mesh : meshes)
						mesh.update_MeshBased();

					updated = true;
				}
			}
		}

		// The plugin runs on every call, even when no animation advanced.
		if(plugin != null) plugin.updateModel(this);

		for(Model linkedModel : links)
		{
			// Each linked model is always updated, whatever this model's result; one linked model
			// reporting a change makes this model report one too.
			if(linkedModel.update(elapsedTime)) updated = true;
		}

		// Resets this model's cached bounding volumes and marks its geometry as changed so the
		// next synchronizeGeometry returns true.
		if(updated) modelUpdated();

		return updated;
	}

	/**
	 * Gets number of Models (this one and all linked Models)
	 */
	public int modelCount()
	{
		// Starts at one for this model and adds the count of each linked model's tree.
		int num = 1;
		for(Model model : links)
		{
			num += model.modelCount();
		}
		return num;
	}

	/**
	 * Gets number of Mesh
	 */
	public int meshCount()
	{
		int num = 0;
		for(Mesh mesh : meshes)
		{
			// Counts each mesh plus its child meshes; sub-meshes are parts of a mesh and not counted.
			num++;
			num += mesh.meshCount();
		}

		for(Model model : links)
		{
			num += model.meshCount();
		}
		return num;
	}

	/**
	 * Gets number of faces
	 */
	public int faceCount()
	{
		int num = 0;
		for(Mesh mesh : meshes)
		{
			num += mesh.faceCount(null);
		}

		for(Model model : links)
		{
			num += model.faceCount();
		}
		return num;
	}

	/**
	 * Gets number of vertices
	 */
	public int verticeCount()
	{
		int num = 0;
		for(Mesh mesh : meshes)
		{
			num += mesh.verticeCount(null);
		}

		for(Model model : links)
		{
			num += model.verticeCount();
		}
		return num;
	}

	/**
	 * Gets maximum Mesh depth
	 */
	public int meshDepth()
	{
		int max = 0;
		for(Iterator<Mesh> it = meshes.iterator(); it.hasNext();)
		{
			Mesh mesh = it.next();
			int i = mesh.meshDepth();
			if(i > max) max = i;
		}

		for(Iterator<Model> it = links.iterator(); it.hasNext();)
		{
			Model model = it.next();
			int i = model.meshDepth();
			if(i > max) max = i;
		}
		// One is added for this model's own level, so a model with no meshes and no links has
		// depth 1.
		return max + 1;
	}

	/**
	 * Determines if the Model or linked Model has at least one animation
	 */
	public boolean hasAnimation()
	{
		// Needs both a non-empty animation list and an animation state; either alone does not
		// count.
		if(animations.size() > 0 && animState != null) return true;

		for(Model link : links)
		{
			if(link.hasAnimation()) return true;
		}

		return false;
	}

	/**
	 * Makes sure frames holds at least one transform; returns true only when it had to add one,
	 * and false when frames already had entries.
	 */
	public boolean createTransform()
	{
		if(frames == null) frames = new FastVector<Transform>();
		if(frames.size() <= 0)
		{
			return frames.add(new Transform());
		}
		return false;
	}

	/**
	 * Fills out with the current transform and returns the result of the copy or interpolation;
	 * with no frames it zeroes out and returns null.
	 */
	public Transform copyTransform(Transform out)
	{
		if(frames == null || frames.size() <= 0)
		{
			out.zero();
			return null;
		}

		// A single frame, a missing state or a current index of -1 all fall back to frame 0.
		if(frames.size() == 1 || animState == null || animState.getCurrent() == -1) return out.copyFrom(frames.get(0));

		Transform from = frames.get(animState.getCurrent());
		int next;
		// Between two different frames the result is weighted by t, the fraction left by update;
		// with no distinct next frame the current frame is copied unchanged.
		if((next = animState.getNext()) != -1 && next != animState.getCurrent()) return out.interpolate(from, frames.get(next), animState.t);
		else return out.copyFrom(from);
	}

	/**
	 * Returns the stored Transform itself and not a copy, so changing the result changes the
	 * model's frame.
	 */
	public Transform getTransform()
	{
		if(frames == null || frames.size() <= 0) return null;

		if(frames.size() == 1 || animState == null || animState.getCurrent() == -1) return frames.get(0);

		return frames.get(animState.getCurrent());
	}

	public IBoundingVolume getBoundingVolume(int boundingVolumeType)
	{
		// 0x10 axis aligned, 0x20 oriented, 0x02 sphere instead of box, 0x100 visible parts only
		switch(boundingVolumeType & 0x132)
		{
			// The mask 0x132 keeps only the three option bits; for example, 0x112 selects the
			// axis-aligned sphere over visible parts.
			case 0x10:
			{
				if(aabb == null)
				{
					// Computed with the current animation, so it describes the pose at the time of
					// the first request until the cache is reset.
					aabb = BoundingVolumes.modelBox(this, false, AnimationUtil.getCurrentAnimation(this));
				}
				return aabb;
			}
			case 0x20:
			{
				if(obb == null)
				{
					obb = BoundingVolumes.modelBoxLocal(this, false, AnimationUtil.getCurrentAnimation(this));
				}
				return obb;
			}
			case 0x110:
			{
				if(aabb_Visible == null)
				{
					aabb_Visible = BoundingVolumes.modelBox(this, true, AnimationUtil.getCurrentAnimation(this));
				}
				return aabb_Visible;
			}
			case 0x120:
			{
				if(obb_Visible == null)
				{
					obb_Visible = BoundingVolumes.modelBoxLocal(this, true, AnimationUtil.getCurrentAnimation(this));
				}
				return obb_Visible;
			}
			case 0x12:
			{
				if(aasphere == null)
				{
					aasphere = BoundingVolumes.modelSphere(this, false, AnimationUtil.getCurrentAnimation(this));
				}
				return aasphere;
			}
			case 0x22:
			{
				if(osphere == null)
				{
					osphere = BoundingVolumes.modelSphereLocal(this, false, AnimationUtil.getCurrentAnimation(this));
				}
				return osphere;
			}
			case 0x112:
			{
				if(aasphere_Visible == null)
				{
					aasphere_Visible = BoundingVolumes.modelSphere(this, true, AnimationUtil.getCurrentAnimation(this));
				}
				return aasphere_Visible;
			}
			case 0x122:
			{
				if(osphere_Visible == null)
				{
					osphere_Visible = BoundingVolumes.modelSphereLocal(this, true, AnimationUtil.getCurrentAnimation(this));
				}
				return osphere_Visible;
			}
			// Requests with neither 0x10 nor 0x20, or with both, match no case and return null.
			default:
				return null;
		}
	}

	public void modelUpdated()
	{
		// Raising this bit makes the next synchronizeGeometry report a change even when no mesh
		// changed.
		flag |= FLAG_GEOMETRY_CHANGED;

		aabb = null;
		aabb_Visible = null;
		obb = null;
		obb_Visible = null;
		aasphere = null;
		aasphere_Visible = null;
		osphere = null;
		osphere_Visible = null;

		if(rendererData != null)
		{
			// The counter starts again at 0 when incrementing past the largest long makes it
			// negative.
			++rendererData.lastUpdate;
			if(rendererData.lastUpdate < 0L) rendererData.lastUpdate = 0L;
		}
	}

	/**
	 * <br>
	 * Nodes will be synchronized if necessary (if they are changed)<br>
	 * This Should be called each time any node Attribute is changed (vertex pos/normal, triangles, etc.)<br>
	 */
	public void synchronizeModel()
	{
		// Geometry is synchronized before visibility.
		synchronizeGeometry();
		synchronizeVisibility();
		synchronizeCulling();
	}

	/**
	 * Call this method each time any nodes have their vertex position/normal changed <br>
	 * 
	 * @return <code>true</code> if the geometry of this Model, a linked Model or a Mesh has changed
	 */
	public boolean synchronizeGeometry()
	{
		// Reads and clears this model's own bit before visiting links and meshes, so the change is
		// reported only once.
		boolean updated = (flag & FLAG_GEOMETRY_CHANGED) != 0;
		flag &= ~FLAG_GEOMETRY_CHANGED;

		for(Model model : links)
		{
			// Uses |= and not ||, so every link and mesh is synchronized even once a change has
			// been found.
			updated |= model.synchronizeGeometry();
		}

		for(Mesh mesh : meshes)
		{
			updated |= mesh.synchronizeGeometry();
		}

		// A geometry change invalidates all eight cached volumes, the visible-only ones included.
		if(updated)
		{
			aabb = null;
			aabb_Visible = null;
			obb = null;
			obb_Visible = null;
			aasphere = null;
			aasphere_Visible = null;
			osphere = null;
			osphere_Visible = null;
		}

		return updated;
	}

	/**
	 * Call this method if you want to synchronize visibility of linked Models and Meshes
	 */
	public boolean synchronizeVisibility()
	{
		boolean updated = (flag & FLAG_VISIBILITY_CHANGED) != 0;
		flag &= ~FLAG_VISIBILITY_CHANGED;

		for(Model model : links)
		{
			updated |= model.synchronizeVisibility();
		}

		for(Mesh mesh : meshes)
		{
			updated |= mesh.synchronizeVisibility();
		}

		// Only the visible-only volumes depend on visibility, so the full ones are kept.
		if(updated)
		{
			aabb_Visible = null;
			obb_Visible = null;
			aasphere_Visible = null;
			osphere_Visible = null;
		}

		return updated;
	}

	/**
	 * Culling is not synchronized at Model level, always returns <code>false</code>
	 */
	public boolean synchronizeCulling()
	{
		return false;
	}

	public final boolean isRendered()
	{
		// True only when the visible bit is set and the culled bit is clear; for example, flag
		// bits 0x3 mask to 0x3, which is not 0x1, so the model is not rendered.
		if((flag & (FLAG_VISIBLE | FLAG_CULLED)) == FLAG_VISIBLE) return true;
		else return false;
	}

	public final boolean isVisible()
	{
		if((flag & FLAG_VISIBLE) != 0) return true;
		else return false;
	}

	public final void setVisible(boolean value)
	{
		// The visibility-changed bit is raised only when the value really changes, so setting the
		// same value twice does not trigger synchronization.
		if(((flag & FLAG_VISIBLE) != 0) != value)
		{
			if(value) flag |= FLAG_VISIBLE;
			else flag &= ~FLAG_VISIBLE;
			flag |= FLAG_VISIBILITY_CHANGED;
		}
	}

	public final boolean isCulled()
	{
		if((flag & FLAG_CULLED) != 0) return true;
		else return false;
	}

	public final void setCulled(boolean value)
	{
		// As with setVisible, only a real change raises the culling-changed bit.
		if(((flag & FLAG_CULLED) != 0) != value)
		{
			if(value) flag |= FLAG_CULLED;
			else flag &= ~FLAG_CULLED;
			flag |= FLAG_CULLING_CHANGED;
		}
	}

	public final boolean isCullBackFace()
	{
		if((flag & FLAG_CULLBACKFACE) != 0) return true;
		else return false;
	}

	/**
	 * The rendering switches below set no "changed" bit, so the synchronize methods do not notice
	 * them.
	 */
	public final void setCullBackFace(boolean value)
	{
		if(value) flag |= FLAG_CULLBACKFACE;
		else flag &= ~FLAG_CULLBACKFACE;
	}

	public final boolean isUseLight()
	{
		if((flag & FLAG_USELIGHT) != 0) return true;
		else return false;
	}

	public final void setUseLight(boolean value)
	{
		if(value) flag |= FLAG_USELIGHT;
		else flag &= ~FLAG_USELIGHT;
	}

	public final boolean isTwoSidedLighting()
	{
		if((flag & FLAG_TWOSIDED_LIGHTNING) != 0) return true;
		else return false;
	}

	public final void setTwoSidedLighting(boolean value)
	{
		if(value) flag |= FLAG_TWOSIDED_LIGHTNING;
		else flag &= ~FLAG_TWOSIDED_LIGHTNING;
	}

	public final boolean isUseShaders()
	{
		if((flag & FLAG_USE_SHADERS) != 0) return true;
		else return false;
	}

	public final void setUseShaders(boolean value)
	{
		if(value) flag |= FLAG_USE_SHADERS;
		else flag &= ~FLAG_USE_SHADERS;
	}

	public final boolean isDrawBoudingVolume()
	{
		if((flag & FLAG_DRAW_BV) != 0) return true;
		else return false;
	}

	public final void setDrawBoudingVolume(boolean value)
	{
		if(value) flag |= FLAG_DRAW_BV;
		else flag &= ~FLAG_DRAW_BV;
	}

	public final boolean isDrawWorldAxis()
	{
		if((flag & FLAG_DRAW_AXIS) != 0) return true;
		else return false;
	}

	public final void setDrawWorldAxis(boolean value)
	{
		if(value) flag |= FLAG_DRAW_AXIS;
		else flag &= ~FLAG_DRAW_AXIS;
	}

	/**
	 * Render switches use the low bits and the internal change bits start at 0x1000, so the two
	 * groups can be set and cleared independently.
	 */
	private static final int FLAG_VISIBLE = 0x1;
	private static final int FLAG_CULLED = 0x2;
	private static final int FLAG_CULLBACKFACE = 0x4; // Does cull back face
	private static final int FLAG_USELIGHT = 0x10; // Should lighting be used
	private static final int FLAG_TWOSIDED_LIGHTNING = 0x20; // Should lighting be calculated with both sides
	private static final int FLAG_USE_SHADERS = 0x40; // Should Shaders be used
	private static final int FLAG_DRAW_BV = 0x100; // Should boundings volumes be drawn?
	private static final int FLAG_DRAW_AXIS = 0x200; // Should axis be drawn?
	// flag for internal checks
	private static final int FLAG_GEOMETRY_CHANGED = 0x1000;
	private static final int FLAG_VISIBILITY_CHANGED = 0x2000;
	private static final int FLAG_CULLING_CHANGED = 0x4000;

}
