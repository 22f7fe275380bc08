package org.daldador.math;

/**
 * Two-component int vector, such as a pointer displacement in pixels.
 */
public class Vector2i
{
	/**
	 * Immutable: both components are final and there are no setters.
	 */
	private final int x, y;


	public Vector2i(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final int getX() { return x; }
	public final int getY() { return y; }
}
