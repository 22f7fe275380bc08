/*
 * Rebuilds each mesh of a template model as a tree of meshes split by octants, and stores the
 * results in the target model's mesh list. For each mesh, split copies it into a root node and,
 * when it has faces, splitOctants sorts them into eight lists by comparing each vertex with the
 * center of the current bounding box. splitChild turns every non-empty list into a child node
 * whose box comes from computeChildBounds, then recurses one level deeper. Recursion stops at a
 * node once the depth limit is reached or its face count fits the capacity, and that node then
 * holds the faces. The depth limit and the capacity come from the inherited ModelOctree state.
 */
package org.daldador.model;

import java.util.Vector;

import org.daldador.math.Vector3f;
import org.daldador.model.OctantBounds.Octant;
import org.daldador.model.util.FastVector;
import org.daldador.visibility.BoundingBox;

public final class OctreeMeshSplitter extends ModelOctree
{
	public OctreeMeshSplitter(Model model)
	{
		super(model);
	}
	/**
	 * Each template mesh adds exactly one tree root to model.meshes, in template order; trimToSize
	 * then drops the spare capacity once all roots are added.
	 */
	@Override
	protected final void populate(Model model)
	{
		//Split each mesh into octree
		for(Mesh mesh:template.meshes)
		{
			model.meshes.add(split(mesh));
		}
		model.meshes.trimToSize();
	}
	/**
	 * The root is a copy of the source mesh whose faces go to the leaves built by splitOctants,
	 * followed by its children split the same way (a SUB_MESH's leaves keep its material); a mesh
	 * without faces stays a node with its children. The children of a FRAMES mesh are its key
	 * frames, so it is kept whole.
	 */
	private Mesh split(Mesh mesh)
	{
		if(mesh.type == Mesh.MeshType.FRAMES) return mesh;
		Mesh root = new Mesh().copyFrom(mesh);
		// The root starts with no faces and an empty child list. splitOctants either gives it all
		// the faces as a leaf or fills the list with octant nodes, and the source's own children
		// are appended after those.
		root.faces = null;
		root.childs = new FastVector<Mesh>(8);
		root.meshUpdated();
		if(mesh.faces != null && mesh.faces.length != 0)
		{
			Vector<Face> faces = new Vector<Face>(mesh.faces.length);
			for(Face f:mesh.faces) faces.add(f);
			// The count starts equal to the face total. splitChild later passes each octant list's
			// size, and those sizes can add up to more than the parent's because a face spanning
			// octants is counted in each.
			long trianglesCount = faces.size();
			// The source mesh's bounding volume is cast to BoundingBox; any other kind fails here
			// with a ClassCastException.
			BoundingBox box = (BoundingBox)mesh.getBoundingVolume(529);
			splitOctants(root, box, faces, trianglesCount, 1);
		}
		// Source children are split recursively, so a FRAMES child comes back as the same object,
		// and every other child becomes its own octant tree.
		for(Mesh child:mesh.childs) root.childs.add(split(child));
		return root;
	}
	private void splitOctants(Mesh mesh, BoundingBox box, Vector<Face> faces, long trianglesCount, int depth)
	{
		// Leaf rule: recursion ends when depth reaches the limit or the faces fit in capacity.
		// Example with capacity 100 and a limit of 3: a root with 1000 faces is split at depth 1,
		// each child with more than 100 faces is split again at depth 2, and every node created at
		// depth 3 becomes a leaf whatever its count. A limit of 1 or less leaves the root as a
		// single leaf.
		if(depth >= this.depth || trianglesCount <= capacity)
		{
			mesh.faces = new Face[faces.size()];
			faces.toArray(mesh.faces);
			mesh.childs.trimToSize();
			return;
		}
		// There is one list per octant, indexed by Octant ordinal; the initial capacity of faces/8
		// is only a sizing hint.
		Vector<Face>[] octaTriangles = new Vector[8];
		for(int i=0; i < octaTriangles.length; i++)
		{
			octaTriangles[i] = new Vector<Face>(faces.size() / 8); //each octant contains (about) the 8th part
		}
		Vector3f boundingCenter = box.getCenter();
		float boundingCenterX = boundingCenter.getX();
		float boundingCenterY = boundingCenter.getY();
		float boundingCenterZ = boundingCenter.getZ();
		//Sort the triangles in octants
		for(Face face:faces)
		{
			Vector3f vertex;
			// Per-face flags let a face enter an octant list at most once, even when several of
			// its vertices land there. A face whose vertices fall in different octants is put into
			// each of them.
			boolean[] added = new boolean[8];
			for(int i=0; i < face.vertexId.length; i++)
			{
				vertex = mesh.vertices[face.vertexId[i]];

				// Tie rules on the center planes: an x equal to the center counts as left, an
				// equal y counts as bottom because top needs y strictly greater, and an equal z
				// counts as front. So a vertex exactly at the center goes to BOT_LEF_FRO. A NaN
				// coordinate fails every test, and that vertex adds the face to no octant.
				if(vertex.getX() <= boundingCenterX && vertex.getY() > boundingCenterY && vertex.getZ() >= boundingCenterZ)//TOP_LEF_FRO
				{
					if(added[Octant.TOP_LEF_FRO.ordinal()] == false)
					{
						octaTriangles[Octant.TOP_LEF_FRO.ordinal()].add(face);
						added[Octant.TOP_LEF_FRO.ordinal()] = true;
					}
				}
				else if(vertex.getX() <= boundingCenterX && vertex.getY() > boundingCenterY && vertex.getZ() < boundingCenterZ)//TOP_LEF_BAC
				{
					if(added[Octant.TOP_LEF_BAC.ordinal()] == false)
					{
						octaTriangles[Octant.TOP_LEF_BAC.ordinal()].add(face);
						added[Octant.TOP_LEF_BAC.ordinal()] = true;
					}
				}
				else if(vertex.getX() > boundingCenterX && vertex.getY() > boundingCenterY && vertex.getZ() < boundingCenterZ)//TOP_RIG_BAC
				{
					if(added[Octant.TOP_RIG_BAC.ordinal()] == false)
					{
						octaTriangles[Octant.TOP_RIG_BAC.ordinal()].add(face);
						added[Octant.TOP_RIG_BAC.ordinal()] = true;
					}
				}
				else if(vertex.getX() > boundingCenterX && vertex.getY() > boundingCenterY && vertex.getZ() >= boundingCenterZ)//TOP_RIG_FRO
				{
					if(added[Octant.TOP_RIG_FRO.ordinal()] == false)
					{
						octaTriangles[Octant.TOP_RIG_FRO.ordinal()].add(face);
						added[Octant.TOP_RIG_FRO.ordinal()] = true;
					}
				}
				else if(vertex.getX() <= boundingCenterX && vertex.getY() <= boundingCenterY && vertex.getZ() >= boundingCenterZ)//BOT_LEF_FRO
				{
					if(added[Octant.BOT_LEF_FRO.ordinal()] == false)
					{
						octaTriangles[Octant.BOT_LEF_FRO.ordinal()].add(face);
						added[Octant.BOT_LEF_FRO.ordinal()] = true;
					}
				}
				else if(vertex.getX() <= boundingCenterX && vertex.getY() <= boundingCenterY && vertex.getZ() < boundingCenterZ)//BOT_LEF_BAC
				{
					if(added[Octant.BOT_LEF_BAC.ordinal()] == false)
					{
						octaTriangles[Octant.BOT_LEF_BAC.ordinal()].add(face);
						added[Octant.BOT_LEF_BAC.ordinal()] = true;
					}
				}
				else if(vertex.getX() > boundingCenterX && vertex.getY() <= boundingCenterY && vertex.getZ() < boundingCenterZ)//BOT_RIG_BAC
				{
					if(added[Octant.BOT_RIG_BAC.ordinal()] == false)
					{
						octaTriangles[Octant.BOT_RIG_BAC.ordinal()].add(face);
						added[Octant.BOT_RIG_BAC.ordinal()] = true;
					}
				}
				else if(vertex.getX() > boundingCenterX && vertex.getY() <= boundingCenterY && vertex.getZ() >= boundingCenterZ)//BOT_RIG_FRO
				{
					if(added[Octant.BOT_RIG_FRO.ordinal()] == false)
					{
						octaTriangles[Octant.BOT_RIG_FRO.ordinal()].add(face);
						added[Octant.BOT_RIG_FRO.ordinal()] = true;
					}
				}
		    }//for vertex
		}
		//Keep only used memory
		for(int i=0;i < octaTriangles.length;i++) octaTriangles[i].trimToSize();
		//Build the child
		splitChild(mesh, box, octaTriangles[Octant.TOP_LEF_FRO.ordinal()], octaTriangles[Octant.TOP_LEF_FRO.ordinal()].size(), Octant.TOP_LEF_FRO, depth);
		splitChild(mesh, box, octaTriangles[Octant.TOP_LEF_BAC.ordinal()], octaTriangles[Octant.TOP_LEF_BAC.ordinal()].size(), Octant.TOP_LEF_BAC, depth);
		splitChild(mesh, box, octaTriangles[Octant.TOP_RIG_BAC.ordinal()], octaTriangles[Octant.TOP_RIG_BAC.ordinal()].size(), Octant.TOP_RIG_BAC, depth);
		splitChild(mesh, box, octaTriangles[Octant.TOP_RIG_FRO.ordinal()], octaTriangles[Octant.TOP_RIG_FRO.ordinal()].size(), Octant.TOP_RIG_FRO, depth);
		splitChild(mesh, box, octaTriangles[Octant.BOT_LEF_FRO.ordinal()], octaTriangles[Octant.BOT_LEF_FRO.ordinal()].size(), Octant.BOT_LEF_FRO, depth);
		splitChild(mesh, box, octaTriangles[Octant.BOT_LEF_BAC.ordinal()], octaTriangles[Octant.BOT_LEF_BAC.ordinal()].size(), Octant.BOT_LEF_BAC, depth);
		splitChild(mesh, box, octaTriangles[Octant.BOT_RIG_BAC.ordinal()], octaTriangles[Octant.BOT_RIG_BAC.ordinal()].size(), Octant.BOT_RIG_BAC, depth);
		splitChild(mesh, box, octaTriangles[Octant.BOT_RIG_FRO.ordinal()], octaTriangles[Octant.BOT_RIG_FRO.ordinal()].size(), Octant.BOT_RIG_FRO, depth);
		// Children are appended only for non-empty octants, in the order of the calls above, so a
		// child's index in childs need not equal its octant ordinal; the name suffix added in
		// splitChild keeps the ordinal.
		mesh.childs.trimToSize();//free unused memory
	}
	private void splitChild(Mesh mesh, BoundingBox box, Vector<Face> faces, long trianglesCount, Octant octant, int depth)
	{
		// Empty octants get no node at all.
		if(trianglesCount <= 0) return;
		Mesh child = new Mesh().copyFrom(mesh);
        // The suffix is the octant ordinal and nests once per level, so a node two levels below a
        // mesh named rock reads like rock[a][b].
        child.name = mesh.name + "["+octant.ordinal()+"]";
        // Every octant node is typed MESH, whatever the type of the node it was copied from.
        child.type = Mesh.MeshType.MESH;
        child.faces = null;
        child.childs = new FastVector<Mesh>(8);
        child.meshUpdated();
        // The child is linked before the recursion, so its own subtree is complete only after
        // splitOctants below returns.
        mesh.childs.add(child);
        // The parameter is reassigned to the tightened box. computeChildBounds builds a new box,
        // so the parent box used by the remaining octant calls stays as it was.
        box = computeChildBounds(mesh, box, faces, octant);
		splitOctants(child, box, faces, trianglesCount, depth+1);
	}
	/**
	 * The child box is the tight box around the vertices of the octant's faces, clamped to the
	 * octant's region, which on each axis runs from the parent center to the center plus or minus
	 * the parent size. Example on x: a parent center of 0 and a size of 4 give a right-hand region
	 * from 0 to 4; faces whose x runs from -1 to 2 first give -1 to 2, which is clamped to 0 to 2,
	 * trimming the vertices of faces that cross the center plane.
	 */
	private BoundingBox computeChildBounds(Mesh mesh, BoundingBox box, Vector<Face> faces, Octant octant)
	{
		//use an empty BBox for computation to avoid references
		BoundingBox bbox = BoundingBox.create();
		//Compute the BBox bounds of the new node
		for(Face face:faces)
		{
			for(int i=0; i < face.vertexId.length; i++)
			{
				Vector3f vertex = mesh.vertices[face.vertexId[i]];
				float v = vertex.getX();
				if(v > bbox.getMax().getX()) bbox.getMax().setX(v);
				if(v < bbox.getMin().getX()) bbox.getMin().setX(v);
				v = vertex.getY();
				if(v > bbox.getMax().getY()) bbox.getMax().setY(v);
				if(v < bbox.getMin().getY()) bbox.getMin().setY(v);
				v = vertex.getZ();
				if(v > bbox.getMax().getZ()) bbox.getMax().setZ(v);
				if(v < bbox.getMin().getZ()) bbox.getMin().setZ(v);
		    }//for vertex
		}

		//compare the computed BBox with the parent BBox:
		{
			Vector3f maxV = null;//BBox max corner
			Vector3f minV = null;//BBox min corner

			Vector3f maxVBound = null;//octant's one
			Vector3f minVBound = null;//octant's one
			Vector3f parentSize = box.getSize();
			Vector3f parentCenter = box.getCenter();
			Vector3f v = null;
			float centerAxisX = parentCenter.getX();
			float centerAxisY = parentCenter.getY();
			float centerAxisZ = parentCenter.getZ();
			float sizeX = parentSize.getX();
			float sizeY = parentSize.getY();
			float sizeZ = parentSize.getZ();
			switch(octant)
			{
			case TOP_LEF_FRO:
				//define bound using the parent octant:
				maxVBound = new Vector3f(centerAxisX,			 	centerAxisY + sizeY,	 	centerAxisZ + sizeZ);
				minVBound = new Vector3f(centerAxisX - sizeX,		centerAxisY,	 			centerAxisZ);
				break;
			case TOP_LEF_BAC:
				//define bound
				maxVBound = new Vector3f(centerAxisX,				centerAxisY + sizeY,		centerAxisZ);
		        minVBound = new Vector3f(centerAxisX - sizeX,		centerAxisY,			centerAxisZ - sizeZ);
		        break;

		    case TOP_RIG_BAC:
		    	//define bound
		    	maxVBound = new Vector3f(centerAxisX + sizeX,		centerAxisY + sizeY,	 	centerAxisZ);
		        minVBound = new Vector3f(centerAxisX,			 	centerAxisY,			 	centerAxisZ - sizeZ);
		 		break;

		    case TOP_RIG_FRO:
		    	maxVBound = new Vector3f(centerAxisX + sizeX,	 	centerAxisY + sizeY,	 	centerAxisZ + sizeZ);
		        minVBound = new Vector3f(centerAxisX,			 	centerAxisY,			 	centerAxisZ);
		      	break;

		    case BOT_LEF_FRO:
		    	//define bound
		    	maxVBound = new Vector3f(centerAxisX,				centerAxisY,				centerAxisZ + sizeZ);
		        minVBound = new Vector3f(centerAxisX - sizeX,	 	centerAxisY - sizeY,		centerAxisZ);
		        break;

		    case BOT_LEF_BAC:
		    	//define bound
		    	maxVBound = new Vector3f(centerAxisX,			 	centerAxisY,			 	centerAxisZ);
		    	minVBound = new Vector3f(centerAxisX - sizeX,	 	centerAxisY - sizeY,	 	centerAxisZ - sizeZ);
		        break;

		    case BOT_RIG_BAC:
		    	//define bound
		    	maxVBound = new Vector3f(centerAxisX + sizeX,	 	centerAxisY,			 	centerAxisZ);
		        minVBound = new Vector3f(centerAxisX,			 	centerAxisY - sizeY,	 	centerAxisZ - sizeZ);
		        break;

		    case BOT_RIG_FRO:
		    	//define bound
		    	maxVBound = new Vector3f(centerAxisX + sizeX,	 	centerAxisY,			 	centerAxisZ + sizeZ);
		        minVBound = new Vector3f(centerAxisX,			 	centerAxisY - sizeY,	 	centerAxisZ);
		        break;
		    // Reached only for an octant value not listed above.
		    default: throw new RuntimeException("Invalid node");
			}
			//constraint the BBox to the octants bounds
			minV = bbox.getMin();
			maxV = bbox.getMax();
			{
		        // The upper corner is pulled down to the octant's max on each axis and, below, the
		        // lower corner is raised to its min; an axis already inside the region is left
		        // untouched.
		        if(maxV.getX() > maxVBound.getX()) maxV.setX(maxVBound.getX());
		        if(maxV.getY() > maxVBound.getY()) maxV.setY(maxVBound.getY());
		        if(maxV.getZ() > maxVBound.getZ()) maxV.setZ(maxVBound.getZ());
		    }
			{
			    if(minV.getX() < minVBound.getX()) minV.setX(minVBound.getX());
			    if(minV.getY() < minVBound.getY()) minV.setY(minVBound.getY());
			    if(minV.getZ() < minVBound.getZ()) minV.setZ(minVBound.getZ());
			}
	    }

		// The result is rebuilt from the clamped box's center and size rather than returning bbox
		// itself.
		return BoundingBox.create(bbox.getCenter(), bbox.getSize());
	}
}
