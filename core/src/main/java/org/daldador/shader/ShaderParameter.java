package org.daldador.shader;

/**
 * A uniform of a shader: its GLSL name and its value. An INT parameter holds a whole number in
 * value.
 */
public class ShaderParameter
{
	public static enum Type
	{
		INT,
		FLOAT
	}

	public final String name;
	public final Type type;
	/**
	 * Unlike name and type, the value may be changed after construction.
	 */
	public float value;


	public ShaderParameter(String name, Type type, float value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}
}
