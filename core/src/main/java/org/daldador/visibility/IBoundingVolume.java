package org.daldador.visibility;

/**
 * A bounding volume that can be merged with and blended toward another volume of the same kind.
 */
public interface IBoundingVolume
{
	/**
	 * Grows this volume in place so that it also encloses other.
	 */
	public void concatenate(IBoundingVolume other);

	/**
	 * Blends this volume in place toward other: t = 0 keeps this, t = 1 gives other.
	 */
	public void interpolate(IBoundingVolume other, float t);
}
