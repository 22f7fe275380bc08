package org.daldador.model.renderer;

import org.daldador.renderer.IGLRenderer;

/**
 * Renders a model through an IGLRenderer and reports per-frame statistics.
 */
public interface IModelRenderer
{
	public IGLRenderer getGLRenderer();
	
	/**
	 * All code that need to know datas from the specific
	 * vertex binder set must go here:
	 * such as retreiving shader channels locations 
	 */
	public void init();
	
	public RendererProfile render();
	public void release();


	public boolean hasVertexDatas();
	
	public int getBoundingVolumeOptions();
	public void setBoundingVolumeOptions(int options);
}
