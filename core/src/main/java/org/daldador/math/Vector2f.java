package org.daldador.math;

import java.io.Serializable;

/**
 * Two-component float vector, used for texture coordinates (x = u, y = v). Operations change the
 * vector in place and return it.
 */
public class Vector2f implements Serializable, Cloneable
{
	/**
	 * Changing this value stops serialized vectors written before from being read back.
	 */
	private static final long serialVersionUID = 259L;

	private float x, y;


	public Vector2f(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public Vector2f clone()
	{
		return new Vector2f(x, y);
	}

	public final float getX() { return x; }
	public final float getY() { return y; }

	public final Vector2f subtract(Vector2f v)
	{
		x -= v.x;
		y -= v.y;
		return this;
	}

	/**
	 * Multiplying by -1 flips the v coordinate.
	 */
	public final Vector2f multiplyY(float f)
	{
		y *= f;
		return this;
	}

	/** this = a + (b - a) * t; a or b may be this. */
	public final Vector2f interpolate(Vector2f a, Vector2f b, float t)
	{
		// Locals hold the result, so a or b may be this. For a = (0, 0), b = (2, 4) and t = 0.5
		// the result is (1, 2). t outside 0..1 extrapolates.
		float nx = a.x + (b.x - a.x) * t, ny = a.y + (b.y - a.y) * t;
		x = nx;
		y = ny;
		return this;
	}

	/** Exact component equality, as Float.equals. */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof Vector2f)) return false;
		Vector2f v = (Vector2f) o;
		// Bit comparison makes NaN equal to NaN and 0.0 unequal to -0.0, which matches hashCode.
		return Float.floatToIntBits(x) == Float.floatToIntBits(v.x) && Float.floatToIntBits(y) == Float.floatToIntBits(v.y);
	}

	@Override
	public int hashCode()
	{
		return Float.hashCode(x) * 31 + Float.hashCode(y);
	}
}
