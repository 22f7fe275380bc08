package org.daldador.math;

/**
 * Four-component float vector, such as an axis in x, y, z with an angle in w.
 */
public class Vector4f
{
	/**
	 * Only w has a setter; x, y and z are fixed by the constructor.
	 */
	private float x, y, z, w;


	public Vector4f(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public final float getW() { return w; }

	public final Vector4f setW(float w)
	{
		this.w = w;
		return this;
	}

	/** Returns a new (x, y, z). */
	public final Vector3f toVector3f()
	{
		return new Vector3f(x, y, z);
	}
}
