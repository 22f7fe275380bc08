/*
 * Builds an octree of empty named node meshes under the target, down to a fixed depth. It then
 * places each template mesh in the deepest octant whose box wholly contains its bounds, and splits
 * any mesh that fits no single octant into per-octant face subsets. At every level up to
 * this.depth, the first eight entries of a list are the octant nodes, indexed by Octant ordinal,
 * and placed meshes are appended after them. Lists below the last level hold meshes only. Because
 * placement depends on positions matching ordinals, pruning of subtrees without meshes runs last.
 */
package org.daldador.model;

import java.util.List;
import java.util.Vector;

import org.daldador.math.Vector3f;
import org.daldador.model.OctantBounds.Octant;
import org.daldador.model.util.FastVector;
import org.daldador.visibility.BoundingBox;

public final class OctreeSubdivider extends ModelOctree
{
	public OctreeSubdivider(Model template)
	{
		super(template);
	}

	@Override
	protected final void populate(Model target)
	{
		// The full node tree is built first, so every list that placement indexes already holds
		// its eight nodes; depth 2 gives 8 nodes plus 64 below them.
		addChildNodes(null, target.meshes, 1);
		// The bounds of the whole template serve as the root box.
		BoundingBox boundary = (BoundingBox) template.getBoundingVolume(529);

		for(Mesh mesh : template.meshes)
		{
			if(!insertMesh(boundary, target.meshes, mesh, 1))
			{
				// A mesh that fits no top-level octant is split from the root.
				partitionFaces(mesh, boundary, target.meshes, 1, "");
			}
		}

		pruneEmpty(target.meshes, 1);
	}

	private void addChildNodes(Mesh parent, List<Mesh> cur_children, int depth)
	{
		if(depth > this.depth)
		{
			return;
		}

		for(int i = 0; i < 8; i++)
		{
			Mesh child = new Mesh();
			if(parent != null)
			{
				child.name = parent.name;
			}
			else
			{
				child.name = "Octree";
			}

			// Names accumulate the path, so the sixth child of node [2] becomes Octree[2][5].
			child.name += "[" + i + "]";
			cur_children.add(child);
			addChildNodes(child, child.childs, depth + 1);
		}
	}

	private void pruneEmpty(List<Mesh> cur_children, int depth)
	{
		if(depth > this.depth)
		{
			return;
		}

		// Walking downward means a removal at i leaves the lower, not yet visited indices
		// unchanged.
		for(int i = 7; i >= 0; i--)
		{
			Mesh child = cur_children.get(i);
			if(!hasMeshes(child.childs, depth + 1))
			{
				cur_children.remove(i);
			}
			else
			{
				pruneEmpty(child.childs, depth + 1);
			}
		}
	}

	private boolean hasMeshes(List<Mesh> given_children, int depth)
	{
		if(depth > this.depth)
		{
			// Past the last level a list holds only meshes, so any entry counts.
			return (!given_children.isEmpty());
		}

		// More than eight entries means meshes were appended after the octant nodes.
		if(given_children.size() > 8)
		{
			return true;
		}

		for(int i = 0; i < 8; i++)
		{
			if(hasMeshes(given_children.get(i).childs, depth + 1))
				return true;
		}

		return false;
	}

	private boolean insertMesh(BoundingBox parentBox, List<Mesh> cur_children, Mesh mesh, int depth)
	{
		if(depth > this.depth)
		{
			return false;
		}

		BoundingBox originalMeshBox = (BoundingBox) mesh.getBoundingVolume(529);

		// Try to find a child node that fully contains us.
		for(int i = 0; i < 8; i++)
		{
			Mesh child = cur_children.get(i);

			// Octants are tried in ordinal order and the first one that contains the mesh wins.
			BoundingBox octantBox = OctantBounds.octantBox(parentBox, Octant.fromOrdinal(i));

			boolean contains_us = false;

			Vector3f octantMin = octantBox.getMin();
			Vector3f octantMax = octantBox.getMax();
			Vector3f originalMin = originalMeshBox.getMin();
			Vector3f originalMax = originalMeshBox.getMax();

			if(contains(octantMin.getX(), octantMax.getX(), originalMin.getX(), originalMax.getX()) &&
				contains(octantMin.getY(), octantMax.getY(), originalMin.getY(), originalMax.getY()) &&
				contains(octantMin.getZ(), octantMax.getZ(), originalMin.getZ(), originalMax.getZ()))
			{
				contains_us = true;
			}

			if(contains_us)
			{
				// At the last node level the mesh goes into that node's mesh-only list. Otherwise
				// a deeper fit is tried, and failing that the mesh is split within this octant.
				if(depth + 1 > this.depth)
				{
					child.childs.add(mesh);
					return true;
				}

				if(!insertMesh(octantBox, child.childs, mesh, depth + 1))
				{
					partitionFaces(mesh, octantBox, child.childs, depth + 1, child.name);
				}

				// True means the mesh was placed below this level, either whole or split.
				return true;
			}
		}

		return false;
	}

	/**
	 * Splits a mesh that fits no single octant into face subsets, one per touched octant; its
	 * SUB_MESH children are split the same way and its other children placed as meshes of their
	 * own. A mesh without faces stays whole, as a node with its children.
	 */
	private void partitionFaces(Mesh mesh, BoundingBox box, FastVector<Mesh> cur_children, int depth, String name)
	{
		if(mesh.faces == null)
		{
			cur_children.add(mesh);
			return;
		}
		// Create a list of all the faces.
		Vector<Face> faces = new Vector<Face>(mesh.faces.length);

		for(Face face : mesh.faces)
		{
			faces.add(face);
		}

		partitionFaceList(mesh, box, cur_children, faces, faces.size(), depth, name);

		for(Mesh child : mesh.childs)
		{
			if(child.type == Mesh.MeshType.SUB_MESH || !insertMesh(box, cur_children, child, depth))
			{
				partitionFaces(child, box, cur_children, depth, name);
			}
		}
	}

	private void partitionFaceList(Mesh origMesh, BoundingBox box, FastVector<Mesh> cur_children, List<Face> faces, long num_faces,
		int depth, String name)
	{
		// Splitting stops at the last level or once the face count is within capacity.
		if(depth <= this.depth && num_faces > this.capacity)
		{
			// Sort each face into every octant one of its vertices lies in.
			@SuppressWarnings(value = { "unchecked" })
			Vector<Face>[] octants = new Vector[8];

			for(int i = 0; i < octants.length; i++)
			{
				octants[i] = new Vector<Face>(faces.size() / 8);
			}

			Vector3f center = box.getCenter();

			float centerX = center.getX();
			float centerY = center.getY();
			float centerZ = center.getZ();

			// add faces
			for(Face face : faces)
			{
				// A face that straddles the center joins every octant its vertices touch, once
				// each, so the same face can end up in several nodes.
				boolean[] is_in = new boolean[8];

				for(int i = 0; i < face.vertexId.length; i++)
				{
					int id = face.vertexId[i];
					Vector3f vertex = origMesh.vertices[id];

					// Boundary rule: x equal to the center counts as left, y as bottom and z as
					// front. For center (0,0,0), the vertex (0,0,0) fails every top test and lands
					// in BOT_LEF_FRO.
					if(vertex.getX() <= centerX && vertex.getY() > centerY && vertex.getZ() >= centerZ)
					{
						if(!is_in[0])
						{
							octants[Octant.TOP_LEF_FRO.ordinal()].add(face);
							is_in[Octant.TOP_LEF_FRO.ordinal()] = true;
						}
					}
					else if(vertex.getX() <= centerX && vertex.getY() > centerY && vertex.getZ() < centerZ)
					{
						if(!is_in[1])
						{
							octants[Octant.TOP_LEF_BAC.ordinal()].add(face);
							is_in[Octant.TOP_LEF_BAC.ordinal()] = true;
						}
					}
					else if(vertex.getX() > centerX && vertex.getY() > centerY && vertex.getZ() < centerZ)
					{
						if(!is_in[2])
						{
							octants[Octant.TOP_RIG_BAC.ordinal()].add(face);
							is_in[Octant.TOP_RIG_BAC.ordinal()] = true;
						}
					}
					else if(vertex.getX() > centerX && vertex.getY() > centerY && vertex.getZ() >= centerZ)
					{
						if(!is_in[3])
						{
							octants[Octant.TOP_RIG_FRO.ordinal()].add(face);
							is_in[Octant.TOP_RIG_FRO.ordinal()] = true;
						}
					}
					else if(vertex.getX() <= centerX && vertex.getY() <= centerY && vertex.getZ() >= centerZ)
					{
						if(!is_in[4])
						{
							octants[Octant.BOT_LEF_FRO.ordinal()].add(face);
							is_in[Octant.BOT_LEF_FRO.ordinal()] = true;
						}
					}
					else if(vertex.getX() <= centerX && vertex.getY() <= centerY && vertex.getZ() < centerZ)
					{
						if(!is_in[5])
						{
							octants[Octant.BOT_LEF_BAC.ordinal()].add(face);
							is_in[Octant.BOT_LEF_BAC.ordinal()] = true;
						}
					}
					else if(vertex.getX() > centerX && vertex.getY() <= centerY && vertex.getZ() < centerZ)
					{
						if(!is_in[6])
						{
							octants[Octant.BOT_RIG_BAC.ordinal()].add(face);
							is_in[Octant.BOT_RIG_BAC.ordinal()] = true;
						}
					}
					else if(vertex.getX() > centerX && vertex.getY() <= centerY && vertex.getZ() >= centerZ)
					{
						if(!is_in[7])
						{
							octants[Octant.BOT_RIG_FRO.ordinal()].add(face);
							is_in[Octant.BOT_RIG_FRO.ordinal()] = true;
						}
					}
				}
			}

			// Release the unused capacity of the face lists.
			for(int i = 0; i < octants.length; i++)
			{
				octants[i].trimToSize();
			}

			partitionChild(origMesh, box, cur_children, octants[Octant.TOP_LEF_FRO.ordinal()], octants[Octant.TOP_LEF_FRO.ordinal()]
				.size(), Octant.TOP_LEF_FRO, depth);

			partitionChild(origMesh, box, cur_children, octants[Octant.TOP_LEF_BAC.ordinal()], octants[Octant.TOP_LEF_BAC.ordinal()]
				.size(), Octant.TOP_LEF_BAC, depth);

			partitionChild(origMesh, box, cur_children, octants[Octant.TOP_RIG_BAC.ordinal()], octants[Octant.TOP_RIG_BAC.ordinal()]
				.size(), Octant.TOP_RIG_BAC, depth);

			partitionChild(origMesh, box, cur_children, octants[Octant.TOP_RIG_FRO.ordinal()], octants[Octant.TOP_RIG_FRO.ordinal()]
				.size(), Octant.TOP_RIG_FRO, depth);

			partitionChild(origMesh, box, cur_children, octants[Octant.BOT_LEF_FRO.ordinal()], octants[Octant.BOT_LEF_FRO.ordinal()]
				.size(), Octant.BOT_LEF_FRO, depth);

			partitionChild(origMesh, box, cur_children, octants[Octant.BOT_LEF_BAC.ordinal()], octants[Octant.BOT_LEF_BAC.ordinal()]
				.size(), Octant.BOT_LEF_BAC, depth);

			partitionChild(origMesh, box, cur_children, octants[Octant.BOT_RIG_BAC.ordinal()], octants[Octant.BOT_RIG_BAC.ordinal()]
				.size(), Octant.BOT_RIG_BAC, depth);

			partitionChild(origMesh, box, cur_children, octants[Octant.BOT_RIG_FRO.ordinal()], octants[Octant.BOT_RIG_FRO.ordinal()]
				.size(), Octant.BOT_RIG_FRO, depth);
		}
		else
		{
			// The copy keeps the original vertex array; only the face list is narrowed to this
			// node, and the children are placed apart.
			Mesh newmesh = new Mesh().copyFrom(origMesh);
			newmesh.name = origMesh.name;
			// Node names begin with the six-letter Octree prefix, which is dropped, so mesh Rock
			// under Octree[2][5] becomes Rock[2][5]. The root call passes an empty name and leaves
			// the name as it is.
			if(name.length() > 0)
			{
				newmesh.name += name.substring(6);
			}

			newmesh.type = Mesh.MeshType.MESH;
			newmesh.childs = new FastVector<Mesh>(0);
			newmesh.faces = new Face[faces.size()];
			faces.toArray(newmesh.faces);

			newmesh.meshUpdated();
			cur_children.add(newmesh);
			cur_children.trimToSize();

			return;
		}
	}

	private void partitionChild(Mesh origMesh, BoundingBox box, List<Mesh> parent, List<Face> newFaces, long newFaceCount,
		Octant octant, int depth)
	{
		// Empty octants produce no mesh.
		if(newFaceCount <= 0)
			return;

		// Recurses into the node at this octant's ordinal, using the octant's box and one level
		// more depth, and takes that node's name for the suffix.
		partitionFaceList(origMesh, OctantBounds.octantBox(box, octant), parent.get(octant.ordinal()).childs, newFaces, newFaceCount,
			depth + 1, parent.get(octant.ordinal()).name);
	}

	/**
	 * Tests whether [check_min, check_max] lies within [min, max] with both ends included; for
	 * example, [0,4] holds [0,4] but not [0,4.1].
	 */
	private static boolean contains(float min, float max, float check_min, float check_max)
	{
		if(check_min >= min && check_max <= max)
		{
			return true;
		}

		return false;
	}

}
