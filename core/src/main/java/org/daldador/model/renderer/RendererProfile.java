/*
 * Counters that render returns; reset sets the vertex count back to zero.
 */
package org.daldador.model.renderer;

public class RendererProfile
{
	public int numVertices = 0;
	
	
	public void reset()
	{
		this.numVertices = 0;
	}
}
