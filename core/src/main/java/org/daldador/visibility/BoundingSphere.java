package org.daldador.visibility;

import org.daldador.math.Vector3f;

public class BoundingSphere implements IBoundingVolume, Cloneable
{
	private final Vector3f center;
	private float radius;

	/**
	 * Keeps the given center vector.
	 */
	public BoundingSphere(Vector3f center, float radius)
	{
		this.center = center;
		this.radius = radius;
	}

	/**
	 * Grows to the smallest sphere enclosing this one and other, which must be a BoundingSphere.
	 */
	public void concatenate(IBoundingVolume other)
	{
		BoundingSphere sphere = (BoundingSphere) other;
		float d = center.distance(sphere.center);
		// One sphere already contains the other.
		if(d + sphere.radius <= radius) return;
		if(d + radius <= sphere.radius)
		{
			center.copyFrom(sphere.center);
			radius = sphere.radius;
			return;
		}
		// Here d > 0; the new center lies on the line between both centers.
		float newRadius = (d + radius + sphere.radius) / 2.0f;
		// The center moves newRadius - radius along the unit direction toward the other center.
		center.add(sphere.center.clone().subtract(center).multiply((newRadius - radius) / d));
		radius = newRadius;
	}

	/**
	 * Blends center and radius toward those of other, which must be a BoundingSphere.
	 */
	public void interpolate(IBoundingVolume other, float t)
	{
		BoundingSphere sphere = (BoundingSphere) other;
		center.interpolate(center, sphere.center, t);
		radius += (sphere.radius - radius) * t;
	}

	@Override
	public BoundingSphere clone()
	{
		return new BoundingSphere(center.clone(), radius);
	}
}
