/*
 * Keeps successfully loaded shaders keyed by name; loadShader returns true when the name is
 * present or loading succeeds, and false, storing nothing, when load fails.
 */
package org.daldador.shader;

import java.util.HashMap;

import org.daldador.io.log.DebugOutput;
import org.daldador.renderer.IGLRenderer;

public abstract class ShaderList<T extends Shader> extends HashMap<String, T>
{
	public boolean loadShader(IGLRenderer renderer, T shader)
	{
		// A duplicate name returns true without loading or replacing the stored shader, even if
		// the new object differs.
		if(this.containsKey(shader.getName()))
			return true;
		if(shader.load(renderer))
			this.put(shader.getName(), shader);
		else
			return false;
		return true;
	}

	public void unloadAll(IGLRenderer renderer)
	{
		for(Shader shader : this.values())
		{
			shader.unload(renderer);
			DebugOutput.printf("Unload shader: %s\n", shader.getName());
		}
		// Unloaded shaders leave the list, so a later loadShader loads them again.
		clear();
	}

	@Override
	public ShaderList<T> clone()
	{
		return (ShaderList<T>)super.clone();
	}
}
