package org.daldador.renderer;

/**
 * The OpenGL renderer of the host program, through which shaders are loaded and unloaded.
 */
public interface IGLRenderer
{
}
