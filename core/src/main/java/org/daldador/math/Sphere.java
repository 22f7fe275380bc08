package org.daldador.math;

/**
 * Sphere given by its centre and radius.
 */
public class Sphere
{
	private final Vector3f center;
	private final float radius;


	public Sphere(Vector3f center, float radius)
	{
		this.center = center.clone();
		this.radius = radius;
	}

	/**
	 * Returns the circle where this sphere meets the other one, its normal pointing from this
	 * centre to the other. When the spheres do not meet the radius is 0 and the centre lies on the
	 * line between the two centres; for equal centres the normal is zero.
	 */
	public final Circle intersection(Sphere sphere)
	{
		Vector3f normal = sphere.center.clone().subtract(center);
		float d = normal.length();
		if(d == 0.0f) return new Circle(center, normal, radius);
		// Safe from division by zero: d is not 0 here.
		normal.divide(d);
		// Distance from this centre to the circle's plane, from r1² - a² = r2² - (d - a)².
		float a = (d * d + radius * radius - sphere.radius * sphere.radius) / (2.0f * d);
		// r1 = r2 = 5 and d = 8 give a = 4 and h² = 9, so the radius is 3. h² ≤ 0 means the
		// spheres do not cross or only touch, giving radius 0.
		float h2 = radius * radius - a * a;
		return new Circle(normal.clone().multiply(a).add(center), normal, h2 > 0.0f ? (float) Math.sqrt(h2) : 0.0f);
	}
}
