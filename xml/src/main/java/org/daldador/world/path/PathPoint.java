package org.daldador.world.path;

import org.daldador.model.animation.Transform;

/**
 * A control point of a trajectory path.
 */
public class PathPoint extends Transform
{
	private static final long serialVersionUID = 259L;
	
	
	/**
	 * Takes the parts of the transform; null gives a point with no part set.
	 */
	public PathPoint(Transform transform)
	{
		if(transform != null)
			copyFrom(transform);
	}
}
