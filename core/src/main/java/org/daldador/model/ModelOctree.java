/*
 * An abstract base that builds one Model node for an octree. create stores depth and capacity,
 * makes a model that shares every field of the template through copyFrom but has new empty mesh
 * and link lists, and passes it to the subclass's populate.
 */
package org.daldador.model;

import org.daldador.model.util.FastVector;
import org.daldador.visibility.ICullableNode;
import org.daldador.visibility.IOctree;

abstract class ModelOctree implements IOctree<Model>
{
	protected int depth = 1;
	protected int capacity = 500;

	protected final Model template;

	protected abstract void populate(Model self);

	protected ModelOctree(Model template)
	{
		this.template = template;
	}

	public ICullableNode create(int depth, int capacity)
	{
		this.depth = depth;
		this.capacity = capacity;

		// shallow copy of the template without its meshes and links
		Model model = new Model(null).copyFrom(template);
		model.meshes = new FastVector<Mesh>(0);
		model.links = new FastVector<Model>(0);

		populate(model);

		return model;
	}
}
