package org.daldador.view;

/**
 * Field of view of a perspective projection, in radians.
 */
public class PerspectiveProjection
{
	private final float fovY;
	private final float fovX;

	/**
	 * @param fovY
	 *            vertical field of view in radians
	 * @param aspect
	 *            width / height; the horizontal field of view is 2 * atan(aspect * tan(fovY / 2))
	 */
	public PerspectiveProjection(float fovY, float aspect)
	{
		this.fovY = fovY;
		// fovY = pi / 2 and aspect 2 give fovX = 2 * atan(2), about 2.214 radians; aspect 1 gives
		// fovX = fovY.
		this.fovX = (float) (2.0 * Math.atan(aspect * Math.tan(fovY / 2.0)));
	}

	public float getFovXInRadians()
	{
		return fovX;
	}

	public float getFovYInRadians()
	{
		return fovY;
	}
}
