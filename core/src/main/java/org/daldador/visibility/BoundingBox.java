package org.daldador.visibility;

import org.daldador.math.Vector3f;

/**
 * Axis-aligned box given by its min and max corners.
 */
public class BoundingBox implements IBoundingVolume, Cloneable
{
	private final Vector3f min;
	private final Vector3f max;

	/**
	 * Returns an empty box: min starts at +Float.MAX_VALUE and max at -Float.MAX_VALUE, so
	 * widening it with points or concatenating it gives their bounds.
	 */
	public static BoundingBox create()
	{
		// Until widened, getSize gives -Infinity on each axis and getCenter gives the origin.
		return new BoundingBox(new Vector3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE),
			new Vector3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE));
	}

	/**
	 * @param size
	 *            full extent (max - min); neither argument is modified or kept
	 */
	public static BoundingBox create(Vector3f center, Vector3f size)
	{
		// Center (0, 0, 0) and size (2, 4, 6) give min (-1, -2, -3) and max (1, 2, 3).
		Vector3f half = size.clone().divide(2.0f);
		return new BoundingBox(center.clone().subtract(half), center.clone().add(half));
	}

	/**
	 * Keeps the given vectors as its corners.
	 */
	public BoundingBox(Vector3f min, Vector3f max)
	{
		// There is no copy and no check that min <= max.
		this.min = min;
		this.max = max;
	}

	/**
	 * Returns the stored corner, so changing it changes the box.
	 */
	public Vector3f getMin()
	{
		return min;
	}

	/**
	 * Returns the stored corner, so changing it changes the box.
	 */
	public Vector3f getMax()
	{
		return max;
	}

	/**
	 * Returns a new vector (min + max) / 2.
	 */
	public Vector3f getCenter()
	{
		return min.clone().add(max).divide(2.0f);
	}

	/**
	 * Returns a new vector max - min.
	 */
	public Vector3f getSize()
	{
		return max.clone().subtract(min);
	}

	/**
	 * Union with other, which must be a BoundingBox.
	 */
	public void concatenate(IBoundingVolume other)
	{
		// Any other volume type throws ClassCastException here.
		BoundingBox box = (BoundingBox) other;
		// Min and max are taken per component, so an empty box passed as other leaves this one
		// unchanged.
		min.setX(Math.min(min.getX(), box.min.getX()));
		min.setY(Math.min(min.getY(), box.min.getY()));
		min.setZ(Math.min(min.getZ(), box.min.getZ()));
		max.setX(Math.max(max.getX(), box.max.getX()));
		max.setY(Math.max(max.getY(), box.max.getY()));
		max.setZ(Math.max(max.getZ(), box.max.getZ()));
	}

	/**
	 * Blends each corner toward the corner of other, which must be a BoundingBox.
	 */
	public void interpolate(IBoundingVolume other, float t)
	{
		// Any other volume type throws ClassCastException here.
		BoundingBox box = (BoundingBox) other;
		min.interpolate(min, box.min, t);
		max.interpolate(max, box.max, t);
	}

	@Override
	public BoundingBox clone()
	{
		return new BoundingBox(min.clone(), max.clone());
	}
}
