package org.daldador.math;

import java.io.Serializable;

/**
 * Three-component float vector. Operations change the vector in place and return it, except
 * crossProduct(Vector3f), zero() and unit(), which return new vectors.
 */
public class Vector3f implements Serializable, Cloneable
{
	/**
	 * Changing this value stops previously serialized vectors from deserializing.
	 */
	private static final long serialVersionUID = 259L;

	/** Shared axis constants: never modify them. */
	public static final Vector3f axisX = new Vector3f(1.0f, 0.0f, 0.0f);
	public static final Vector3f axisY = new Vector3f(0.0f, 1.0f, 0.0f);
	public static final Vector3f axisZ = new Vector3f(0.0f, 0.0f, 1.0f);

	private float x, y, z;


	/**
	 * Each call returns a fresh (0,0,0), so the caller may change it.
	 */
	public static Vector3f zero()
	{
		return new Vector3f();
	}

	/** A new (1,1,1), the neutral scale. */
	public static Vector3f unit()
	{
		return new Vector3f(1.0f, 1.0f, 1.0f);
	}


	/**
	 * Float fields default to 0, so this gives (0,0,0).
	 */
	public Vector3f()
	{}

	public Vector3f(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Builds a new Vector3f rather than calling super.clone, so a subclass instance clones to a
	 * plain Vector3f.
	 */
	public Vector3f clone()
	{
		return new Vector3f(x, y, z);
	}

	public final float getX() { return x; }
	public final float getY() { return y; }
	public final float getZ() { return z; }

	public final Vector3f setX(float x) { this.x = x; return this; }
	public final Vector3f setY(float y) { this.y = y; return this; }
	public final Vector3f setZ(float z) { this.z = z; return this; }

	public final Vector3f set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public final Vector3f copyFrom(Vector3f v)
	{
		return set(v.x, v.y, v.z);
	}

	public final Vector3f setZero()
	{
		return set(0.0f, 0.0f, 0.0f);
	}

	/** Sets (1,1,1). */
	public final Vector3f setUnit()
	{
		return set(1.0f, 1.0f, 1.0f);
	}

	public final boolean isZeroVector()
	{
		// Plain == treats -0.0f as 0.0f, so (-0,0,0) counts as zero here although equals tells it
		// apart from (0,0,0).
		return x == 0.0f && y == 0.0f && z == 0.0f;
	}

	/** True for (1,1,1), the neutral scale. */
	public final boolean isUnitVector()
	{
		return x == 1.0f && y == 1.0f && z == 1.0f;
	}

	public final Vector3f addZ(float f)
	{
		z += f;
		return this;
	}

	public final Vector3f add(Vector3f v)
	{
		return set(x + v.x, y + v.y, z + v.z);
	}

	public final Vector3f subtract(Vector3f v)
	{
		return set(x - v.x, y - v.y, z - v.z);
	}

	public final Vector3f multiply(float f)
	{
		return set(x * f, y * f, z * f);
	}

	/** Component-wise product. */
	public final Vector3f multiply(Vector3f v)
	{
		return set(x * v.x, y * v.y, z * v.z);
	}

	public final Vector3f divide(float f)
	{
		// No check for 0: a 0 divisor gives infinities, or NaN for a 0 component, and no
		// exception.
		return set(x / f, y / f, z / f);
	}

	/** Component-wise reciprocal. */
	public final Vector3f invert()
	{
		// A 0 component becomes an infinity.
		return set(1.0f / x, 1.0f / y, 1.0f / z);
	}

	/** Returns a new vector this × v; this is unchanged. */
	public final Vector3f crossProduct(Vector3f v)
	{
		return new Vector3f().crossProduct(this, v);
	}

	/** Sets this to a × b; either argument may be this. */
	public final Vector3f crossProduct(Vector3f a, Vector3f b)
	{
		// All three arguments are computed before set writes any field, which is what lets a or b
		// be this.
		return set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public final float dotProduct(Vector3f v)
	{
		return x * v.x + y * v.y + z * v.z;
	}

	final float length()
	{
		// Example: (3,4,0) gives 5.
		return (float) Math.sqrt(dotProduct(this));
	}

	public final float distance(Vector3f v)
	{
		float dx = x - v.x, dy = y - v.y, dz = z - v.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** this = a + (b - a) * t; a or b may be this. */
	public final Vector3f interpolate(Vector3f a, Vector3f b, float t)
	{
		return set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	/** Scales to length 1; a zero vector is left unchanged. */
	public final Vector3f normalize()
	{
		float l = length();
		// Only an exactly zero length is skipped; a very short vector is still divided.
		return l == 0.0f ? this : divide(l);
	}

	/**
	 * Signed angle in radians from this to <code>to</code>, positive when the turn is
	 * counter-clockwise about <code>axis</code>, so that a rotation of that angle about axis turns
	 * this onto to. Gives 0 when the two coincide and NaN when either holds NaN.
	 */
	public final float angleOrientedFromUnitVector(Vector3f to, Vector3f axis)
	{
		// c is a new vector, so this and to are unchanged. Both atan2 inputs scale by the product
		// of the two lengths, so that product cancels. Example: axisX to axisY about axisZ gives
		// +π/2.
		Vector3f c = crossProduct(to);
		float sin = c.length();
		if(c.dotProduct(axis) < 0.0f) sin = -sin;
		return (float) Math.atan2(sin, dotProduct(to));
	}

	/** Exact component equality, as Float.equals. */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof Vector3f)) return false;
		Vector3f v = (Vector3f) o;
		// floatToIntBits makes NaN equal NaN and 0.0f differ from -0.0f, matching Float.hashCode
		// below.
		return Float.floatToIntBits(x) == Float.floatToIntBits(v.x) && Float.floatToIntBits(y) == Float.floatToIntBits(v.y)
			&& Float.floatToIntBits(z) == Float.floatToIntBits(v.z);
	}

	@Override
	public int hashCode()
	{
		// Built on Float.hashCode, so it agrees with equals for NaN and signed zeros.
		return (Float.hashCode(x) * 31 + Float.hashCode(y)) * 31 + Float.hashCode(z);
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
