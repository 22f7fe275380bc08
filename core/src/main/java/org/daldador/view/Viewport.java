package org.daldador.view;

/**
 * Size of the drawing area in pixels.
 */
public class Viewport
{
	/**
	 * These fields are public and can be changed after construction.
	 */
	public int width;
	public int height;

	public Viewport(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
