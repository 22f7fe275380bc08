/*
 * Mutable RGBA colour. Setters change it in place and return it for chaining, clone copies all
 * four components, and toColor3f copies only red, green and blue into a new RGB value.
 */
package org.daldador.math;

import java.io.Serializable;

/**
 * RGBA colour, components in 0..1.
 */
public class Color4f implements Serializable, Cloneable
{
	private static final long serialVersionUID = 259L;

	private float r, g, b, a;


	public Color4f(float r, float g, float b, float a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public Color4f clone()
	{
		return new Color4f(r, g, b, a);
	}

	public final float getR() { return r; }
	public final float getG() { return g; }
	public final float getB() { return b; }

	public final Color4f setR(float r) { this.r = r; return this; }
	public final Color4f setG(float g) { this.g = g; return this; }
	public final Color4f setB(float b) { this.b = b; return this; }
	public final Color4f setA(float a) { this.a = a; return this; }

	/** Returns a new colour without alpha. */
	public final Color3f toColor3f()
	{
		// Alpha is dropped, so colours that differ only in alpha give equal Color3f values.
		return new Color3f(r, g, b);
	}

	/** Exact component equality, as Float.equals. */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof Color4f)) return false;
		Color4f c = (Color4f) o;
		// Alpha takes part, so equal RGB with different alpha is unequal; NaN equals itself and
		// 0.0f differs from -0.0f.
		return Float.floatToIntBits(r) == Float.floatToIntBits(c.r) && Float.floatToIntBits(g) == Float.floatToIntBits(c.g)
			&& Float.floatToIntBits(b) == Float.floatToIntBits(c.b) && Float.floatToIntBits(a) == Float.floatToIntBits(c.a);
	}

	@Override
	public int hashCode()
	{
		// Same fold as Color3f with alpha as a fourth term, consistent with equals.
		return ((Float.hashCode(r) * 31 + Float.hashCode(g)) * 31 + Float.hashCode(b)) * 31 + Float.hashCode(a);
	}
}
