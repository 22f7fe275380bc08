/*
 * Catalogues a fixed set of shader variants as enum constants, each pairing a flag that says
 * whether it needs tangent-space data with an array of named uniforms and their default values.
 * Both are fixed at construction and read back unchanged through needTangentSpace and
 * getParameters. Integer parameters ending in MapUnit name texture units, and each map kind keeps
 * the same unit in every constant that uses it, with no two kinds sharing one. So a texture bound
 * for one variant sits on the same unit for the others.
 */
package org.daldador.shader;

public enum ShaderLibrary
{
	// -------------
	// Basic shaders
	normal(								false, new ShaderParameter[]{}),
	pervertexlight(						false, new ShaderParameter[]{}),
	perpixellight(						false, new ShaderParameter[]{}),
	toonshading(						false, new ShaderParameter[]{}),

	// -------------
	// Texture maps
	texturemapping(						false, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0)
											}),
	/**
	 * The second texture takes unit 1, right after the diffuse unit 0.
	 */
	multitexturemapping(				false, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("multiMapUnit", ShaderParameter.Type.INT, 1)
											}),
	/**
	 * The alpha map takes unit 4, clear of units 1 to 3 used by the multi, normal and height maps.
	 */
	opacitymapping(						false, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("alphaMapUnit", ShaderParameter.Type.INT, 4)
											}),

	// -------------
	// Reflection maps
	spheremapreflection(				false, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("reflectionMapUnit", ShaderParameter.Type.INT, 5)
											}),
	/**
	 * n1 and n2 are float uniforms with defaults 0.80 and 1.00; the cube-map refraction variant
	 * below repeats the same units and defaults.
	 */
	spheremaprefraction(				false, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("refractionMapUnit", ShaderParameter.Type.INT, 6),
												new ShaderParameter("n1", ShaderParameter.Type.FLOAT, 0.80f),
												new ShaderParameter("n2", ShaderParameter.Type.FLOAT, 1.00f)
											}),
	cubemapreflection(					false, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("reflectionMapUnit", ShaderParameter.Type.INT, 5)
											}),
	cubemaprefraction(					false, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("refractionMapUnit", ShaderParameter.Type.INT, 6),
												new ShaderParameter("n1", ShaderParameter.Type.FLOAT, 0.80f),
												new ShaderParameter("n2", ShaderParameter.Type.FLOAT, 1.00f)
											}),

	// -------------
	// Bump maps
	normalmapping(						true, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("normalMapUnit", ShaderParameter.Type.INT, 2)
											}),
	/**
	 * From here on, each bump-map variant adds heightMapUnit 3 and bumpScale 0.03 to the
	 * normal-mapping pair of units 0 and 2, and the later ones differ only in their integer step
	 * uniforms.
	 */
	parallaxmapping(					true, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("normalMapUnit", ShaderParameter.Type.INT, 2),
												new ShaderParameter("heightMapUnit", ShaderParameter.Type.INT, 3),
												new ShaderParameter("bumpScale", ShaderParameter.Type.FLOAT, 0.03f)
											}),
	/**
	 * Adds a single integer steps uniform, default 8, to the parallaxmapping set.
	 */
	steepparallaxmapping(				true, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("normalMapUnit", ShaderParameter.Type.INT, 2),
												new ShaderParameter("heightMapUnit", ShaderParameter.Type.INT, 3),
												new ShaderParameter("bumpScale", ShaderParameter.Type.FLOAT, 0.03f),
												new ShaderParameter("steps", ShaderParameter.Type.INT, 8)
											}),
	/**
	 * This constant and iterativeparallaxmapping carry identical parameter lists, with linearSteps
	 * 10 and binarySteps 5.
	 */
	reliefmapping(						true, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("normalMapUnit", ShaderParameter.Type.INT, 2),
												new ShaderParameter("heightMapUnit", ShaderParameter.Type.INT, 3),
												new ShaderParameter("bumpScale", ShaderParameter.Type.FLOAT, 0.03f),
												new ShaderParameter("linearSteps", ShaderParameter.Type.INT, 10),
												new ShaderParameter("binarySteps", ShaderParameter.Type.INT, 5)
											}),
	iterativeparallaxmapping(			true, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("normalMapUnit", ShaderParameter.Type.INT, 2),
												new ShaderParameter("heightMapUnit", ShaderParameter.Type.INT, 3),
												new ShaderParameter("bumpScale", ShaderParameter.Type.FLOAT, 0.03f),
												new ShaderParameter("linearSteps", ShaderParameter.Type.INT, 10),
												new ShaderParameter("binarySteps", ShaderParameter.Type.INT, 5)
											}),
	/**
	 * Replaces the step counts with a pair bounded by minSteps 15 and maxSteps 20.
	 */
	parallaxocclusion(					true, new ShaderParameter[]{
												new ShaderParameter("diffuseMapUnit", ShaderParameter.Type.INT, 0),
												new ShaderParameter("normalMapUnit", ShaderParameter.Type.INT, 2),
												new ShaderParameter("heightMapUnit", ShaderParameter.Type.INT, 3),
												new ShaderParameter("bumpScale", ShaderParameter.Type.FLOAT, 0.03f),
												new ShaderParameter("minSteps", ShaderParameter.Type.INT, 15),
												new ShaderParameter("maxSteps", ShaderParameter.Type.INT, 20)
											});

	/**
	 * True for the six bump-map constants from normalmapping onward, false for all the others.
	 */
	private final boolean tangentSpace;
	public final boolean needTangentSpace() {return tangentSpace;}
	private final ShaderParameter[] uniforms;
	/**
	 * Returns the enum's own array, shared by every caller, so writing into it changes the
	 * defaults for all later readers.
	 */
	public final ShaderParameter[] getParameters() {return uniforms;}

	ShaderLibrary(boolean tangentSpace, ShaderParameter[] uniforms)
	{
		this.tangentSpace = tangentSpace;
		this.uniforms = uniforms;
	}
}
