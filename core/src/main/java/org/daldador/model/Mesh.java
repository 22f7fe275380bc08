/*
 * Stores one node of a mesh tree linked through childs: geometry arrays, faces, keyframe
 * transforms, a material id and a flag bitfield of visibility, culling and change bits.
 * getBoundingVolume builds bounding volumes on demand through BoundingVolumes and caches them in
 * transient fields. meshUpdated nulls this mesh's caches and sets 0x100, and setVisible sets
 * 0x200. synchronizeGeometry and synchronizeVisibility consume those bits down the tree. A change
 * in a child therefore drops an ancestor's aggregate caches only when the ancestor's synchronize
 * method runs.
 */
package org.daldador.model;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.Iterator;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Transform;
import org.daldador.model.animation.skeleton.SkinnedVertex;
import org.daldador.model.renderer.IRendererData;
import org.daldador.model.util.FastVector;
import org.daldador.visibility.BoundingBox;
import org.daldador.visibility.BoundingSphere;
import org.daldador.visibility.IBoundable;
import org.daldador.visibility.IBoundingVolume;
import org.daldador.visibility.ICullableNode;

public class Mesh implements Serializable, Cloneable, Remote, IBoundable, ICullableNode<Mesh> {

	private static final long serialVersionUID = 259L;

	public enum MeshType {
		/** This mesh contain faces, points, texture coordinates or normals */
		MESH,
		/** This mesh is a sub-mesh (contained in a MESH). It contains only faces which all share the same material */
		SUB_MESH,
		/** This mesh contain frames for a key-frame animation */
		FRAMES;
	}

	public String name;
	/** Mesh type */
	public MeshType type = MeshType.MESH;
	/** The materialId, -1 = no material */
	public int materialId = -1;
	/** Mesh vertices */
	public Vector3f[] vertices;
	/** Mesh texture coordinates */
	public Vector2f[] texCoords;
	/** Mesh normals */
	public Vector3f[] normals;
	/** Mesh tangents */
	public transient Vector3f[] tangents;//not saved
	/** Mesh binormals */
	public transient Vector3f[] binormals;//not saved
	/** Mesh faces */
	public Face[] faces;
	/** Skin/Bone weight describing animation */
	public SkinnedVertex[] skinnedVertices;
	/** Transforms describing mesh movement */
	public FastVector<Transform> frames;
	/** This mesh childs (may be sub-mesh or just child mesh) */
	public FastVector<Mesh> childs = new FastVector<Mesh>(0);

	/**
	 * Mesh infos<br>
	 * 0x1 visible, 0x2 culled, 0x10 draw bounding volume,<br>
	 * 0x100 geometry changed, 0x200 visibility changed, 0x400 culling changed
	 */
	private int flag = 1;

	/** Bounding volumes containing this mesh */
	protected transient BoundingBox aabb, aabb_MeshOnly, aabb_Visible, obb, obb_MeshOnly, obb_Visible;
	/**
	 * Each box and sphere cache stays null until getBoundingVolume computes it, and meshUpdated or
	 * the synchronize methods reset it to null.
	 */
	protected transient BoundingSphere aasphere, aasphere_MeshOnly, aasphere_Visible, osphere, osphere_MeshOnly, osphere_Visible;

	/** Renderer data */
	public transient IRendererData rendererData;

	/**
	 * -1 means not yet counted; getVerticesCount fills it and resetInfos sets it back to -1.
	 */
	private transient int cachedVerticesCount = -1;

	public Iterator<Mesh> getNodes() {
		return (childs.iterator());
	}

	@Override
	public final String toString() {
		// A sub-mesh without a name prints its material instead, for example "[materialId=3]"; any
		// other unnamed mesh prints "null".
		if(type == MeshType.SUB_MESH && name == null) return "[materialId="+materialId+"]";
		else if(name == null) return "null";
		return name;
	}
	
	@Override
	public Mesh clone() {
		Mesh result = new Mesh();
		result.name = this.name;
		result.type = this.type;
		
		//mesh data
		result.vertices = vertices == null ? null : vertices.clone();
		result.texCoords = texCoords == null ? null : texCoords.clone();
		result.normals = normals == null ? null : normals.clone();
		result.tangents = tangents == null ? null : tangents.clone();
		result.binormals = binormals == null ? null : binormals.clone();
		result.faces = faces == null ? null : faces.clone();
		result.skinnedVertices = skinnedVertices == null ? null : skinnedVertices.clone();
		
		result.frames = frames == null ? null : frames.clone();
		
		//Bounding Volumes
		result.aabb = aabb == null ? null : aabb.clone();
		result.aabb_Visible = aabb_Visible == null ? null : aabb_Visible.clone();
		result.aabb_MeshOnly = aabb_MeshOnly == null ? null : aabb_MeshOnly.clone();
		result.obb = obb == null ? null : obb.clone();
		result.obb_Visible = obb_Visible == null ? null : obb_Visible.clone();
		result.obb_MeshOnly = obb_MeshOnly == null ? null : obb_MeshOnly.clone();
		result.aasphere = aasphere == null ? null : aasphere.clone();
		result.aasphere_Visible = aasphere_Visible == null ? null : aasphere_Visible.clone();
		result.aasphere_MeshOnly = aasphere_MeshOnly == null ? null : aasphere_MeshOnly.clone();
		result.osphere = osphere == null ? null : osphere.clone();
		result.osphere_Visible = osphere_Visible == null ? null : osphere_Visible.clone();
		result.osphere_MeshOnly = osphere_MeshOnly == null ? null : osphere_MeshOnly.clone();
		
		//childs meshes
		result.childs = childs == null ? null : childs.clone();
		
		//internal data
		result.materialId = materialId;
		// The change bits are copied too, so a clone of a mesh with pending changes also reports
		// them on its first synchronize.
		result.flag = flag;
		
		result.rendererData = rendererData == null ? null : rendererData.clone();
		
		return result;
	}
	
	/**
	 * Assigns references only, so this mesh and src share arrays, cached volumes, the childs
	 * vector and rendererData; returns this for chaining.
	 */
	public Mesh copyFrom(Mesh src) {
		name = src.name;
		type = src.type;

		//mesh data
		vertices = src.vertices;
		texCoords = src.texCoords;
		normals = src.normals;
		tangents = src.tangents;
		binormals = src.binormals;
		faces = src.faces;

		frames = src.frames;

		//Bounding Volumes
		aabb = src.aabb;
		aabb_Visible = src.aabb_Visible;
		aabb_MeshOnly = src.aabb_MeshOnly;
		obb = src.obb;
		obb_Visible = src.obb_Visible;
		obb_MeshOnly = src.obb_MeshOnly;
		aasphere = src.aasphere;
		aasphere_Visible = src.aasphere_Visible;
		aasphere_MeshOnly = src.aasphere_MeshOnly;
		osphere = src.osphere;
		osphere_Visible = src.osphere_Visible;
		osphere_MeshOnly = src.osphere_MeshOnly;

		//childs meshes
		childs = src.childs;

		//internal data
		materialId = src.materialId;
		flag = src.flag;

		rendererData = src.rendererData;

		return this;
	}

	/**
	 * Counts descendants that are not sub-meshes, excluding this mesh; a SUB_MESH child and
	 * everything below it are skipped. For example, a root with two MESH children, one of which
	 * holds a sub-mesh, gives 2.
	 */
	public int meshCount() {
		int number = 0;
		for(Mesh child : childs) {
			if(child.type != MeshType.SUB_MESH) {
				number++;
				number += child.meshCount();
			}
		}
		return number;
	}

	/**
	 * Adds this mesh's face count to the counts of all descendants, sub-meshes included.
	 */
	public int faceCount(Mesh parent) {
		int number = 0;

		if(faces != null) number += faces.length;

		for(Mesh child : childs) number += child.faceCount(this);

		return number;
	}

	/**
	 * Sub-mesh vertex arrays are not counted, but their children are still visited.
	 */
	public int verticeCount(Mesh parent) {
		int number = 0;

		if(vertices != null && type != MeshType.SUB_MESH) {
			number += vertices.length;
		}
		for(Mesh child : childs) number += child.verticeCount(this);

		return number;
	}

	/**
	 * Get mesh depth (number of sub-mesh layers)
	 */
	public int meshDepth() {
		// A mesh with no children returns 1, and each level of children adds one: root, then
		// child, then grandchild gives 3.
		int maxChildsDepth = 0;
		for(Mesh child : childs) {
			int childDepth = 0;

			childDepth = child.meshDepth();

			if(childDepth > maxChildsDepth) {
				maxChildsDepth = childDepth;
			}
		}
		return maxChildsDepth + 1;
	}


	/**
	 * Only a FRAMES mesh bumps its rendererData counter and copies the new value to its direct
	 * children; any other type just recurses. A FRAMES mesh without rendererData does nothing and
	 * does not recurse.
	 */
	protected void update_MeshBased() {
		if(type != MeshType.FRAMES) {
			for(Mesh mesh : childs) {
				mesh.update_MeshBased();
			}
			return;
		}
		if(rendererData != null) {
			rendererData.lastUpdate++;
			if(rendererData.lastUpdate < 0) rendererData.lastUpdate = 0;
			for(Mesh mesh : childs) {
				IRendererData data = mesh.rendererData;
				if(data != null) data.lastUpdate = rendererData.lastUpdate;
			}
			return;
		}
	}

	/**
	 * Writes the current keyframe into dst and returns what copyFrom or interpolate returns. It
	 * interpolates toward the next frame when one is set, and falls back to frame 0 when there is
	 * one frame or no active animation state.
	 */
	public Transform copyTransform(Model model, Transform dst) {
		Transform src;
		
		if(this.frames != null && this.frames.size() > 0)
		{
			int cur, next;
			// Short-circuit order matters: cur is assigned only when the earlier tests fail, which
			// is also the only way to reach the lines that read it.
			if(this.frames.size() == 1 || model == null || model.animState == null || (cur = model.animState.getCurrent()) == -1)
				return dst.copyFrom(this.frames.get(0));
			
			src = this.frames.get(model.animState.getCurrent());
			if((next = model.animState.getNext()) == -1 || next == cur)
				return dst.copyFrom(src);
			// Blends the current and next frames by animState.t.
			return dst.interpolate(src, this.frames.get(next), model.animState.t);
		}
		// With no frames, dst is zeroed but null is returned, not dst.
		dst.zero();
		return null;
	}
	
	/**
	 * Picks the same frame as copyFrom but never interpolates, and returns null when there are no
	 * frames.
	 */
	public Transform getTransform(Model model) {
		if(this.frames != null && this.frames.size() > 0) {
			if(frames.size() == 1 || model == null || model.animState == null || model.animState.getCurrent() == -1)
				return (this.frames.get(0));
			return this.frames.get(model.animState.getCurrent());
		}
		return null;
	}
	
	/**
	 * Volume bits: 0x10 AA box, 0x12 AA sphere, 0x20 oriented box, 0x22 oriented sphere.<br>
	 * Scope bits: 0x000 mesh only, 0x100 mesh only if visible, 0x200 all, 0x300 visible.
	 */
	public IBoundingVolume getBoundingVolume(int flags) {

		Mesh mesh;
		// The 0x332 mask keeps the volume bits and the scope bits and drops all others. For
		// example, 0x312 stays 0x312 (visible-scope AA sphere), while 0x30 matches no case and
		// yields null.
		switch(flags & 0x332) {
		case 0x10:
			break;
		// Scope 0x100 cases return null for a hidden mesh, and otherwise fall through to the
		// mesh-only case.
		case 0x112:
			if(!isVisible()) return null;
			// falls through
		case 0x12:
			mesh = this;
			// Across the cases the two booleans follow the scope: (true, false) for mesh-only,
			// (false, false) for all, and (false, true) for visible.
			if(mesh.aasphere_MeshOnly == null) mesh.aasphere_MeshOnly = BoundingVolumes.meshSphere(mesh, true, false);
			return mesh.aasphere_MeshOnly;
		case 0x120:
			if(!isVisible()) return null;
			// falls through
		case 0x20:
			mesh = this;
			if(mesh.obb_MeshOnly == null) mesh.obb_MeshOnly = BoundingVolumes.meshBoxLocal(mesh, true, false);
			return mesh.obb_MeshOnly;
		case 0x122:
			if(!isVisible()) return null;
			// falls through
		case 0x22:
			mesh = this;
			if(mesh.osphere_MeshOnly == null) mesh.osphere_MeshOnly = BoundingVolumes.meshSphereLocal(mesh, true, false);
			return mesh.osphere_MeshOnly;
		// A visible mesh breaks out to the shared mesh-only AA box code below, as plain 0x10 does.
		case 0x110:
			if(!isVisible()) return null;
			break;
		case 0x210:
			mesh = this;
			if(mesh.aabb == null) mesh.aabb = BoundingVolumes.meshBox(mesh, false, false);
			return mesh.aabb;
		case 0x212:
			mesh = this;
			if(mesh.aasphere == null) mesh.aasphere = BoundingVolumes.meshSphere(mesh, false, false);
			return mesh.aasphere;
		case 0x220:
			mesh = this;
			if(mesh.obb == null) mesh.obb = BoundingVolumes.meshBoxLocal(mesh, false, false);
			return mesh.obb;
		case 0x222:
			mesh = this;
			if(mesh.osphere == null) mesh.osphere = BoundingVolumes.meshSphereLocal(mesh, false, false);
			return mesh.osphere;
		case 0x310:
			mesh = this;
			if(mesh.aabb_Visible == null) mesh.aabb_Visible = BoundingVolumes.meshBox(mesh, false, true);
			return mesh.aabb_Visible;
		case 0x312:
			mesh = this;
			if(mesh.aasphere_Visible == null) mesh.aasphere_Visible = BoundingVolumes.meshSphere(mesh, false, true);
			return mesh.aasphere_Visible;
		case 0x320:
			mesh = this;
			if(mesh.obb_Visible == null) mesh.obb_Visible = BoundingVolumes.meshBoxLocal(mesh, false, true);
			return mesh.obb_Visible;
		case 0x322:
			mesh = this;
			if(mesh.osphere_Visible == null) mesh.osphere_Visible = BoundingVolumes.meshSphereLocal(mesh, false, true);
			return mesh.osphere_Visible;
		// Masked values with no matching case, such as 0x02 alone or 0x332, return null.
		default:
			return null;
		}
		// Mesh only AA box
		mesh = this;
		if(mesh.aabb_MeshOnly == null) mesh.aabb_MeshOnly = BoundingVolumes.meshBox(mesh, true, false);
		return mesh.aabb_MeshOnly;
	}

	/**
	 * Clears every cache of this mesh and of its SUB_MESH children, but not of its parents. Their
	 * aggregate volumes stay until their synchronizeGeometry sees this 0x100 bit.
	 */
	public void meshUpdated() {
		flag |= 0x100;


		aabb = null;
		aabb_Visible = null;
		aabb_MeshOnly = null;

		obb = null;
		obb_Visible = null;
		obb_MeshOnly = null;

		aasphere = null;
		aasphere_Visible = null;
		aasphere_MeshOnly = null;

		osphere = null;
		osphere_Visible = null;
		osphere_MeshOnly = null;


		if(rendererData != null) {
			rendererData.lastUpdate++;
			// If the increment wraps past the counter's maximum to a negative value, it restarts
			// at 0.
			if(rendererData.lastUpdate < 0) rendererData.lastUpdate = 0;
		}
		for(Mesh mesh : childs) {
			if(mesh.type == MeshType.SUB_MESH) mesh.meshUpdated();
		}
	}


	/**
	 * Make mesh and childs mesh geometry synchronization
	 * 
	 * @return Render mesh geometry changed
	 */
	protected boolean synchronizeGeometry() {
		// Order matters. This mesh's own bit and mesh-only caches are handled first; then every
		// child is synchronized, since |= always evaluates its right side; then the aggregate
		// caches drop if this mesh or any descendant changed.
		boolean updateGeometry = false;

		// Mesh has changed
		updateGeometry = (flag & 0x100)!=0;
		// XOR with all ones yields a mask with only 0x100 cleared.
		if(updateGeometry) flag &= 0xffffffff^0x100;
		// Cache flush
		if(updateGeometry) {
			aabb_MeshOnly = null;
			obb_MeshOnly = null;
			aasphere_MeshOnly = null;
			osphere_MeshOnly = null;
		}
		for(Mesh mesh : childs) updateGeometry |= mesh.synchronizeGeometry();
		// Cache flush
		if(updateGeometry) {
			aabb = null;
			aabb_Visible = null;
			obb = null;
			obb_Visible = null;
			aasphere = null;
			aasphere_Visible = null;
			osphere = null;
			osphere_Visible = null;
			resetInfos();
		}

		return (updateGeometry);
	}

	public final  void resetInfos() {
		cachedVerticesCount = -1;
	}
	
	/**
	 * Counts face corners, not the length of vertices: the vertexId lengths of all non-null faces
	 * are summed, so 10 three-index faces give 30. The total stays cached until resetInfos.
	 */
	public final int getVerticesCount() {
		if(cachedVerticesCount < 0) {
			cachedVerticesCount = 0;
			if(faces != null)
				for(int j = 0; j < faces.length; j++) {
					Face face = null;
					if((face = faces[j]) == null) continue;
					cachedVerticesCount += face.vertexId.length;
				}
		}
		return cachedVerticesCount;
	}
	
	/**
	 * Same pattern as synchronizeGeometry: clear 0x200, visit every child, then drop the
	 * visible-scope caches if this mesh or any descendant changed.
	 */
	protected boolean synchronizeVisibility() {
		boolean updateVisibility = false;

		// Mesh visibility has changed
		updateVisibility = (flag & 0x200) !=0;
		if(updateVisibility) flag &= 0xffffffff^0x200;

		for(Mesh mesh : childs) updateVisibility |= mesh.synchronizeVisibility();

		// Cache flush
		if(updateVisibility) {
			aabb_Visible = null;
			obb_Visible = null;
			aasphere_Visible = null;
			osphere_Visible = null;
		}

		return (updateVisibility);
	}

	/**
	 * Returns false without reading or clearing the 0x400 bit that setCulled sets.
	 */
	protected boolean synchronizeCulling() {
		return false;
	}


	/**
	 * Test if a mesh can be drawn (visible and not culled)
	 */
	public final boolean isRendered() {
		// True only when the visible bit is set and the culled bit is clear; for example, flag 3
		// (visible and culled) gives false.
		if((flag & 3) == 1) return true;
		return false;
	}

	public final boolean isVisible() {
		if((flag & 1) != 0) return true;
		return false;
	}

	public final void setVisible(boolean visible) {
		// Only a real change sets 0x200, so setting the current value again leaves no pending
		// visibility update.
		if(((flag & 1) !=0) != visible) {
			if(visible) flag |= 1;
			else flag &= (0xffffffff^1);
			flag |= 0x200;
		}
	}

	public final boolean isCulled() {
		if((flag & 2) != 0) return true;
		return false;
	}

	public final void setCulled(boolean culled) {
		if(((flag & 2) != 0) != culled) {
			if(culled) flag |= 2;
			else flag &= (0xffffffff^2);
			// Marks a culling change with 0x400.
			flag |= 0x400;
		}
	}


	public final boolean isDrawBoudingVolume() {
		if((flag & 0x10) != 0) return true;
		return false;
	}

	/**
	 * Unlike the visibility and culling setters, this one sets no change bit.
	 */
	public final void setDrawBoudingVolume(boolean draw) {
		if(draw) flag |= 0x10;
		else flag &= (0xffffffff^0x10);
	}

}
