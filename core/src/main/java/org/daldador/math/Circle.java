package org.daldador.math;

/**
 * Circle in space given by its centre, the unit normal of its plane and its radius.
 */
public class Circle
{
	private final Vector3f center;
	private final Vector3f normal;
	private final float radius;


	/**
	 * Copies both vectors, so later changes to the caller's vectors do not move the circle. normal
	 * is used as a unit vector.
	 */
	Circle(Vector3f center, Vector3f normal, float radius)
	{
		this.center = center.clone();
		this.normal = normal.clone();
		this.radius = radius;
	}

	/** Returns the plane that holds the circle. */
	public final Plane createPlane()
	{
		return new Plane(center, normal);
	}

	/**
	 * Returns a new vector, the point of the circle nearest to point. A point on the circle's axis
	 * is equally near to all of them, and gets an arbitrary one.
	 */
	public final Vector3f projection(Vector3f point)
	{
		Vector3f v = point.clone().subtract(center);
		// Removes the part of v along the normal, leaving v in the circle's plane; this needs a
		// unit normal.
		v.subtract(normal.clone().multiply(v.dotProduct(normal)));
		if(v.length() == 0.0f)
		{
			// Any direction perpendicular to the normal.
			v.crossProduct(normal, Math.abs(normal.getX()) < 0.9f ? Vector3f.axisX : Vector3f.axisY);
		}
		// For example, centre origin, radius 2, normal Z, point (3, 0, 7): v becomes (3, 0, 0),
		// and the result is (2, 0, 0).
		return v.normalize().multiply(radius).add(center);
	}
}
