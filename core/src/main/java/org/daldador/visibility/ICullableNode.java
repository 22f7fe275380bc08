package org.daldador.visibility;

import java.util.Iterator;

/**
 * A node of the culling hierarchy: it has a bounding volume, visible and culled flags, and child
 * nodes of type T.
 */
public interface ICullableNode<T> extends IBoundable
{
	public Iterator<T> getNodes();

	/**
	 * Visible and culled are set separately; isRendered needs visible to be true and culled to be
	 * false.
	 */
	public boolean isVisible();

	public void setVisible(boolean visible);

	public boolean isCulled();

	public void setCulled(boolean culled);

	/**
	 * True when the node is visible and not culled.
	 */
	public boolean isRendered();
}
