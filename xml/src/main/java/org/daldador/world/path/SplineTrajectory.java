/*
 * Holds a named trajectory as public fields: an ordered list of control transforms that starts
 * empty, a closed flag, the spline kind, which is LINEAR unless set, and a global weight left at
 * 0.
 */
package org.daldador.world.path;

import java.io.Serializable;
import java.util.Vector;

import org.daldador.math.spline.ISpline;
import org.daldador.model.animation.Transform;

/**
 * SplineTrajectory
 * => A named spline path through PathPoints
 */
public class SplineTrajectory implements Serializable
{
	private static final long serialVersionUID = 259L;
	
	public String name = null;
	public Vector<Transform> points;// PathPoint
	public boolean closed = false;
	public ISpline.SplineType splineType = ISpline.SplineType.LINEAR;
	public float globalWeight;
	
	
	public SplineTrajectory()
	{
		this.points = new Vector<Transform>();
	}
}
