/*
 * A renderer that wraps a sub-renderer, exposes it, and declares init and release again.
 */
package org.daldador.model.renderer;

public interface IPipedModelRenderer extends IModelRenderer
{
	public IModelRenderer getSubRenderer();
	
	public void init();
	
	public void release();
}
