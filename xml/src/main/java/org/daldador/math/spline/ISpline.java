package org.daldador.math.spline;

/**
 * Spline curves.
 */
public interface ISpline
{
	/**
	 * Written and read by name in the world XML.
	 */
	enum SplineType
	{
		/** Straight segments from point to point. */
		LINEAR
	}
}
