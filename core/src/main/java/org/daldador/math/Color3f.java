/*
 * Mutable RGB colour. Setters change it in place and return it for chaining, clone gives an
 * independent copy, and equals and hashCode both work from the raw float bits.
 */
package org.daldador.math;

import java.io.Serializable;

/**
 * RGB colour, components in 0..1; black by default.
 */
public class Color3f implements Serializable, Cloneable
{
	private static final long serialVersionUID = 259L;

	private float r, g, b;


	public Color3f()
	{}

	public Color3f(float r, float g, float b)
	{
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public Color3f clone()
	{
		return new Color3f(r, g, b);
	}

	public final float getR() { return r; }
	public final float getG() { return g; }
	public final float getB() { return b; }

	public final Color3f setR(float r) { this.r = r; return this; }
	public final Color3f setG(float g) { this.g = g; return this; }
	public final Color3f setB(float b) { this.b = b; return this; }

	/** Exact component equality, as Float.equals. */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof Color3f)) return false;
		Color3f c = (Color3f) o;
		// Comparing bits rather than using == makes NaN equal to itself and 0.0f unequal to -0.0f,
		// matching hashCode.
		return Float.floatToIntBits(r) == Float.floatToIntBits(c.r) && Float.floatToIntBits(g) == Float.floatToIntBits(c.g)
			&& Float.floatToIntBits(b) == Float.floatToIntBits(c.b);
	}

	@Override
	public int hashCode()
	{
		// Folds the hashes with multiplier 31, so (1, 0, 0) and (0, 1, 0) hash differently.
		return (Float.hashCode(r) * 31 + Float.hashCode(g)) * 31 + Float.hashCode(b);
	}
}
