package org.daldador.math;

/**
 * Plane given by a point on it and its normal.
 */
public class Plane
{
	private final Vector3f point;
	private final Vector3f normal;


	Plane(Vector3f point, Vector3f normal)
	{
		this.point = point.clone();
		this.normal = normal.clone();
	}

	/**
	 * Returns a new vector, point moved along dir onto the plane; a copy of point when dir is
	 * parallel to the plane.
	 */
	public final Vector3f projection(Vector3f point, Vector3f dir)
	{
		float d = normal.dotProduct(dir);
		if(d == 0.0f) return point.clone();
		// Plane point (0, 0, 5), normal (0, 0, 1), point origin and dir (0, 0, 2) give d = 2 and t
		// = 2.5, so the result is (0, 0, 5).
		float t = normal.dotProduct(this.point.clone().subtract(point)) / d;
		return dir.clone().multiply(t).add(point);
	}
}
