package org.daldador.shader;

/**
 * A shader as a program on the GPU, made by the rendering host.
 */
public interface ShaderID extends Shader
{
}
