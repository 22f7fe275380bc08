package org.daldador.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.daldador.renderer.IGLRenderer;
import org.daldador.shader.ShaderID;
import org.daldador.shader.ShaderLibrary;
import org.daldador.shader.ShaderParameter;

/**
 * Stand-in for a shader program on the GPU of the OpenGL host, which is not rebuilt here. It
 * loads and unloads through a StubGLRenderer, which records the calls.
 */
public class StubShader implements ShaderID
{
	private final String name;
	private String vertexCode = "";
	private String fragmentCode = "";
	private boolean useTangentSpace;
	private final List<ShaderParameter> parameters;
	private boolean loaded = false;


	public StubShader(String name, boolean useTangentSpace, List<ShaderParameter> parameters)
	{
		this.name = name;
		this.useTangentSpace = useTangentSpace;
		this.parameters = new ArrayList<ShaderParameter>(parameters);
	}

	/**
	 * Named after the library constant, with its tangent flag and its parameter objects.
	 */
	public StubShader(ShaderLibrary shader)
	{
		this(shader.toString(), shader.needTangentSpace(), Arrays.asList(shader.getParameters()));
	}

	/**
	 * An unloaded copy that shares the parameter objects.
	 */
	@Override
	public StubShader clone()
	{
		StubShader shader = new StubShader(name, useTangentSpace, parameters);
		shader.vertexCode = vertexCode;
		shader.fragmentCode = fragmentCode;
		return shader;
	}

	public String getName()
	{
		return name;
	}

	public String getVertexCode()
	{
		return vertexCode;
	}

	public void setVertexCode(String vertex)
	{
		vertexCode = vertex;
	}

	public String getFragmentCode()
	{
		return fragmentCode;
	}

	public void setFragmentCode(String fragment)
	{
		fragmentCode = fragment;
	}

	/**
	 * The renderer must be a StubGLRenderer.
	 */
	public boolean load(IGLRenderer renderer)
	{
		loaded = ((StubGLRenderer)renderer).load(this);
		return loaded;
	}

	public void unload(IGLRenderer renderer)
	{
		((StubGLRenderer)renderer).unload(this);
		loaded = false;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public List<ShaderParameter> getParameters()
	{
		return parameters;
	}

	/**
	 * Null when no parameter has that name.
	 */
	public ShaderParameter getParameter(String name)
	{
		for(ShaderParameter parameter : parameters)
		{
			if(parameter.name.equals(name)) return parameter;
		}
		return null;
	}

	public boolean getUseTangentSpace()
	{
		return useTangentSpace;
	}

	public void setUseTangentSpace(boolean used)
	{
		useTangentSpace = used;
	}
}
