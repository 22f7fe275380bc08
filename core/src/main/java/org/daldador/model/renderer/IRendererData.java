package org.daldador.model.renderer;

/**
 * Per-renderer state; fields are transient so they are rebuilt rather than serialized.
 */
public abstract class IRendererData implements Cloneable
{
	/** Last renderer update */
	public transient long lastUpdate = 0;
	/** Renderer flags describe to the renderer what to do to render mesh material */
	public transient int rendererFlags = 0;
	

	@Override
	public abstract IRendererData clone();
}
