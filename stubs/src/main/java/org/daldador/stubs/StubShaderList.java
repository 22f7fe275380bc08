package org.daldador.stubs;

import org.daldador.shader.ShaderID;
import org.daldador.shader.ShaderList;

/**
 * Stand-in for the shader list of the OpenGL host, which is not rebuilt here. ShaderList does the
 * work; load and unload are recorded by the StubGLRenderer that StubShader goes through.
 */
public class StubShaderList extends ShaderList<ShaderID>
{
	private static final long serialVersionUID = 259L;
}
