package org.daldador.stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.daldador.renderer.IGLRenderer;
import org.daldador.shader.Shader;

/**
 * Stand-in for the OpenGL renderer of the host, which is not rebuilt here. StubShader loads and
 * unloads through it; it compiles nothing and records the shader names instead.
 */
public class StubGLRenderer implements IGLRenderer
{
	/** Names of the shaders loaded, in call order. */
	public final List<String> loaded = new ArrayList<String>();
	/** Names of the shaders unloaded, in call order. */
	public final List<String> unloaded = new ArrayList<String>();
	/** Names of the shaders this renderer refuses to load, as a GPU lacking a feature would. */
	public final Set<String> unsupported = new HashSet<String>();


	public boolean load(Shader shader)
	{
		if(unsupported.contains(shader.getName())) return false;
		loaded.add(shader.getName());
		return true;
	}

	public void unload(Shader shader)
	{
		unloaded.add(shader.getName());
	}
}
