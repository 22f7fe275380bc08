/*
 * Maps an OctreeMode to the octree class built over a root model; the one-argument form defaults
 * to OCTREE_HIERARCHYANDPARTITIONING.
 */
package org.daldador.model.visibility;

import org.daldador.model.Model;
import org.daldador.model.MeshOctree;
import org.daldador.model.OctreeMeshSplitter;
import org.daldador.model.OctreeSubdivider;
import org.daldador.visibility.IOctree;

public final class ModelVisibility {
	public static enum OctreeMode {
		NONE, OCTREE_PARTITIONING, OCTREE_HIERARCHY, OCTREE_HIERARCHYANDPARTITIONING
	}

	public static IOctree<Model> newOctree(final Model rootNode) {
		return ModelVisibility.newOctree(rootNode, OctreeMode.OCTREE_HIERARCHYANDPARTITIONING);
	}

	public static IOctree<Model> newOctree(final Model rootNode, final OctreeMode mode) {
		// NONE yields null, so callers must accept having no octree. A null mode throws
		// NullPointerException at the switch.
		switch (mode) {
			case NONE:
				return null;
			case OCTREE_PARTITIONING:
				return new OctreeMeshSplitter(rootNode);
			case OCTREE_HIERARCHY:
				return new MeshOctree(rootNode);
			case OCTREE_HIERARCHYANDPARTITIONING:
				return new OctreeSubdivider(rootNode);
		}
		return null;
	}
}
