package org.daldador.model;

import java.util.List;

import org.daldador.math.Vector3f;
import org.daldador.visibility.BoundingBox;

public final class MeshOctree extends ModelOctree
{
	/**Constructs MeshOctree for the specified model**/
	public MeshOctree(Model model)
	{
		super(model);
	}

	/**Populate model.**/
	@Override
	protected final void populate(Model model)
	{
		// Builds eight empty octant meshes per level down to depth, before any mesh is inserted.
		createChildren(null, model.meshes, 1);
		BoundingBox boundingBox = 
			(BoundingBox) template.getBoundingVolume(529);
		for(Mesh mesh : template.meshes)
		{
			// A template mesh that fits no octant stays at the top level, directly in
			// model.meshes.
			if(!insertMesh(boundingBox, model.meshes, mesh, 1))
			{
				model.meshes.add(mesh);
			}
		}
		// Removes the octant nodes that hold no mesh, so the result has only the branches that
		// were used.
		pruneEmpty(model.meshes, 1);
	}
	
	/**Create children.
	 * @param parent parent
	 * @param children children**/
	private void createChildren(Mesh parent, List<Mesh> children, final int currentLevel)
	{
		// Levels are counted from 1, so depth levels of octants are made: 8 + 64 + ... nodes in
		// all.
		if(currentLevel > depth)
		{
			return;
		}
		for(int i=0; i<8; i++)
		{
			Mesh mesh = new Mesh();
			if(parent != null)
			{
				mesh.name = parent.name;
			}
			else
			{
				mesh.name = "Octree";
			}
			mesh.name += "[" +i+ "]";
			children.add(mesh);
			
			createChildren(mesh, mesh.childs, currentLevel + 1);
		}
	}
	
	private void pruneEmpty(List<Mesh> children, final int currentLevel)
	{
		if(currentLevel > depth)
		{
			return;
		}

		// Runs from 7 down to 0 so removals do not shift the indices of octants not yet visited.
		for(int i=7; i>=0; i--)
		{
			final Mesh currentMesh = children.get(i);
			// The first eight childs are octants; anything added past them is an inserted mesh,
			// which is why sizes above 8 count as content.
			if(!hasContent(currentMesh.childs, currentLevel + 1))
			{
				children.remove(i);
			}
			else
			{
				pruneEmpty(currentMesh.childs, currentLevel + 1);
			}
		}		
	}
	
	/**Test if children has content.
	 * @param children children's parent
	 * @param currentLevel current level
	 * @return true if children has content**/
	private boolean hasContent(List<Mesh> children, final int currentLevel)
	{
		if(currentLevel > depth)
		{
			// Below the last octant level, childs hold only inserted meshes.
			if(children.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}
		}

		//If this octree has more than 8 members, there is content
		if(children.size() > 8)
		{
			return true;
		}

		//If any part of this octree has content, return true  
		for(int i=0; i<8; i++)
		{
			// Assumes the first eight entries are still octants, which holds because meshes are
			// always appended after them.
			if(hasContent(children.get(i).childs, currentLevel + 1))
			{
				return true;
			}
		}

		//Otherwise, empty
		return false;
	}

	/**Insert mesh in octree.
	 * @param children children
	 * @return whether this mesh has been inserted in children**/
	private boolean insertMesh(BoundingBox parentBoundingBox, List<Mesh> children, Mesh mesh, final int currentLevel)
	{
		if (currentLevel > depth)
		{
			return false;
		}
		
		BoundingBox mesh_boundingBox = 
			(BoundingBox) mesh.getBoundingVolume(529);

		BoundingBox boundingBox;
		Vector3f bbox_min;
		Vector3f bbox_max;
		Vector3f mesh_bbox_min;
		Vector3f mesh_bbox_max;
		for(int i=0; i<8; i++)
		{
			final Mesh currentMesh = children.get(i);
			boundingBox = OctantBounds.octantBox(parentBoundingBox, OctantBounds.Octant.fromOrdinal(i));
			bbox_min = boundingBox.getMin();
			bbox_max = boundingBox.getMax();
			mesh_bbox_min = mesh_boundingBox.getMin();
			mesh_bbox_max = mesh_boundingBox.getMax();
			// The first octant that fully contains the mesh box gets it; a mesh crossing a split
			// plane stays at the current level.
			if(contains(bbox_min.getX(), bbox_max.getX(), mesh_bbox_min.getX(), mesh_bbox_max.getX()) && 
			   contains(bbox_min.getY(), bbox_max.getY(), mesh_bbox_min.getY(), mesh_bbox_max.getY()) && 
			   contains(bbox_min.getZ(), bbox_max.getZ(), mesh_bbox_min.getZ(), mesh_bbox_max.getZ()))
			{
				// The mesh goes in the deepest octant that contains it; true is returned even when
				// it was stored at this level.
				if(!insertMesh(boundingBox, currentMesh.childs, mesh, currentLevel + 1))
				{
					currentMesh.childs.add(mesh);
				}
				return true;
			}
		}
		return false;
	}
	
	/**Test if the range other_min, other_max lies within min, max.
	 * @param min min
	 * @param max max
	 * @param other_min other min
	 * @param other_max other max
	 * @return true if the other range is contained**/
	private static boolean contains(float min, float max, float other_min, float other_max)
	{
		// Containment, not overlap: the ends are inclusive, so a mesh touching a border still
		// counts as inside.
		return other_min >= min && other_max <= max;
	}
	
}
