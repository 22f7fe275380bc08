package org.daldador.visibility;

/**
 * Builds a culling tree from a template node of type T.
 */
public interface IOctree<T>
{
	/**
	 * @param depth
	 *            number of octant levels
	 * @param capacity
	 *            maximum number of faces per leaf
	 * @return the root of the new tree
	 */
	public ICullableNode<?> create(int depth, int capacity);
}
