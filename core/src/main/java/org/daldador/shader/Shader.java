/*
 * Interface for a shader program. It covers getters and setters for vertex and fragment source,
 * load and unload against an IGLRenderer with an isLoaded query, parameter lookup by list or name,
 * a tangent-space flag and a covariant clone.
 */
package org.daldador.shader;

import java.util.List;

import org.daldador.renderer.IGLRenderer;

public interface Shader extends Cloneable {
	public abstract String getName();

	public abstract Shader clone();
	
	public abstract String getVertexCode();

	public abstract void setVertexCode(final String vertex);

	public abstract String getFragmentCode();

	public abstract void setFragmentCode(final String fragment);

	public abstract boolean load(final IGLRenderer renderer);

	public abstract void unload(final IGLRenderer renderer);

	public abstract boolean isLoaded();

	public abstract List<ShaderParameter> getParameters();

	public abstract ShaderParameter getParameter(final String name);
	
	public abstract boolean getUseTangentSpace();
	public abstract void setUseTangentSpace(final boolean used);
}
