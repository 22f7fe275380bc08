/*
 * Names the shader chosen for each of eight rendering slots, from light model to height mapping,
 * and converts between those mixes and five quality levels. fromSettings builds the fixed mix for
 * a level. toSettings recognises a mix by comparing names by reference. getBestConfigSupported
 * walks the levels from MAXIMUM down until a shader list holds every slot. Both public
 * constructors end in the String one, so any instance they build holds interned names.
 */
package org.daldador.shader;

import java.util.Objects;

public class ShaderConfig {
	/**
	 * Quality levels, rising from LOW to MAXIMUM, with DEBUG apart; each maps to one fixed slot
	 * mix in fromSettings.
	 */
	public static enum ShaderSettings {
		DEBUG,

		LOW,

		MEDIUM,

		HIGH,

		MAXIMUM
	}

	/**
	 * One shader name per slot. The fields are public and mutable, so a value assigned directly
	 * skips interning and matches nothing in toSettings or contains unless it is already interned.
	 */
	public String							lightModel					= null;
	public String							textureMapping			= null;
	public String							multiTextureMapping	= null;
	public String							opacityMapping			= null;
	public String							reflectionMapping		= null;
	public String							refractionMapping		= null;
	public String							normalMapping				= null;
	public String							heightMapping				= null;

	public static ShaderConfig fromSettings(final ShaderSettings settings) {
		// No slot is left null. DEBUG uses normal everywhere, and LOW puts texturemapping in every
		// slot after lighting. MEDIUM, HIGH and MAXIMUM differ only in heightMapping:
		// texturemapping, parallaxmapping and iterativeparallaxmapping.
		switch (settings) {
			case DEBUG:
				return new ShaderConfig(
						ShaderLibrary.normal,
						ShaderLibrary.normal,
						ShaderLibrary.normal,
						ShaderLibrary.normal,
						ShaderLibrary.normal,
						ShaderLibrary.normal,
						ShaderLibrary.normal,
						ShaderLibrary.normal);
			case LOW:
				return new ShaderConfig(
						ShaderLibrary.pervertexlight,
						ShaderLibrary.texturemapping,
						ShaderLibrary.texturemapping,
						ShaderLibrary.texturemapping,
						ShaderLibrary.texturemapping,
						ShaderLibrary.texturemapping,
						ShaderLibrary.texturemapping,
						ShaderLibrary.texturemapping);
			case MEDIUM:
				return new ShaderConfig(
						ShaderLibrary.perpixellight,
						ShaderLibrary.texturemapping,
						ShaderLibrary.multitexturemapping,
						ShaderLibrary.opacitymapping,
						ShaderLibrary.spheremapreflection,
						ShaderLibrary.spheremaprefraction,
						ShaderLibrary.normalmapping,
						ShaderLibrary.texturemapping);
			case HIGH:
				return new ShaderConfig(
						ShaderLibrary.perpixellight,
						ShaderLibrary.texturemapping,
						ShaderLibrary.multitexturemapping,
						ShaderLibrary.opacitymapping,
						ShaderLibrary.spheremapreflection,
						ShaderLibrary.spheremaprefraction,
						ShaderLibrary.normalmapping,
						ShaderLibrary.parallaxmapping);
			case MAXIMUM:
				return new ShaderConfig(
						ShaderLibrary.perpixellight,
						ShaderLibrary.texturemapping,
						ShaderLibrary.multitexturemapping,
						ShaderLibrary.opacitymapping,
						ShaderLibrary.spheremapreflection,
						ShaderLibrary.spheremaprefraction,
						ShaderLibrary.normalmapping,
						ShaderLibrary.iterativeparallaxmapping);
		}

		// Reached only by a level that no case lists; it repeats the DEBUG mix. A null level
		// throws NullPointerException at the switch instead.
		return new ShaderConfig(
				ShaderLibrary.normal,
				ShaderLibrary.normal,
				ShaderLibrary.normal,
				ShaderLibrary.normal,
				ShaderLibrary.normal,
				ShaderLibrary.normal,
				ShaderLibrary.normal,
				ShaderLibrary.normal);
	}

	/**
	 * Compares with ==, which matches because the constructor interns the names. A mix that
	 * matches no level returns null.
	 */
	public static ShaderSettings toSettings(final ShaderConfig config) {
		// Levels are tried DEBUG first. MEDIUM, HIGH and MAXIMUM share seven slots, so
		// heightMapping alone decides among them. Example: perpixellight with parallaxmapping as
		// height gives HIGH, while the same mix with normalmapping as height gives null.
		if (config.lightModel==ShaderLibrary.normal.toString()
				&& config.textureMapping==ShaderLibrary.normal.toString()
				&& config.multiTextureMapping==ShaderLibrary.normal.toString()
				&& config.opacityMapping==ShaderLibrary.normal.toString()
				&& config.reflectionMapping==ShaderLibrary.normal.toString()
				&& config.refractionMapping==ShaderLibrary.normal.toString()
				&& config.normalMapping==ShaderLibrary.normal.toString()
				&& config.heightMapping==ShaderLibrary.normal.toString()) {
			return ShaderSettings.DEBUG;
		} else if (config.lightModel==ShaderLibrary.pervertexlight.toString()
				&& config.textureMapping==ShaderLibrary.texturemapping.toString()
				&& config.multiTextureMapping==ShaderLibrary.texturemapping.toString()
				&& config.opacityMapping==ShaderLibrary.texturemapping.toString()
				&& config.reflectionMapping==ShaderLibrary.texturemapping.toString()
				&& config.refractionMapping==ShaderLibrary.texturemapping.toString()
				&& config.normalMapping==ShaderLibrary.texturemapping.toString()
				&& config.heightMapping==ShaderLibrary.texturemapping.toString()) {
			return ShaderSettings.LOW;
		} else if (config.lightModel==ShaderLibrary.perpixellight.toString()
				&& config.textureMapping==ShaderLibrary.texturemapping.toString()
				&& config.multiTextureMapping==ShaderLibrary.multitexturemapping.toString()
				&& config.opacityMapping==ShaderLibrary.opacitymapping.toString()
				&& config.reflectionMapping==ShaderLibrary.spheremapreflection.toString()
				&& config.refractionMapping==ShaderLibrary.spheremaprefraction.toString()
				&& config.normalMapping==ShaderLibrary.normalmapping.toString()
				&& config.heightMapping==ShaderLibrary.texturemapping.toString()) {
			return ShaderSettings.MEDIUM;
		} else if (config.lightModel==ShaderLibrary.perpixellight.toString()
				&& config.textureMapping==ShaderLibrary.texturemapping.toString()
				&& config.multiTextureMapping==ShaderLibrary.multitexturemapping.toString()
				&& config.opacityMapping==ShaderLibrary.opacitymapping.toString()
				&& config.reflectionMapping==ShaderLibrary.spheremapreflection.toString()
				&& config.refractionMapping==ShaderLibrary.spheremaprefraction.toString()
				&& config.normalMapping==ShaderLibrary.normalmapping.toString()
				&& config.heightMapping==ShaderLibrary.parallaxmapping.toString()) {
			return ShaderSettings.HIGH;
		} else if (config.lightModel==ShaderLibrary.perpixellight.toString()
				&& config.textureMapping==ShaderLibrary.texturemapping.toString()
				&& config.multiTextureMapping==ShaderLibrary.multitexturemapping.toString()
				&& config.opacityMapping==ShaderLibrary.opacitymapping.toString()
				&& config.reflectionMapping==ShaderLibrary.spheremapreflection.toString()
				&& config.refractionMapping==ShaderLibrary.spheremaprefraction.toString()
				&& config.normalMapping==ShaderLibrary.normalmapping.toString()
				&& config.heightMapping==ShaderLibrary.iterativeparallaxmapping.toString()) {
			return ShaderSettings.MAXIMUM;
		}

		return null;
	}

	/**
	 * Tries MAXIMUM, HIGH, MEDIUM, LOW and DEBUG in turn and returns the first mix whose eight
	 * names are all keys of shaderList. Returns null when even DEBUG is not covered. Each try
	 * builds a new config.
	 */
	public static ShaderConfig getBestConfigSupported(final ShaderList<?> shaderList) {
		ShaderConfig shaderConfig = ShaderConfig.fromSettings(ShaderSettings.MAXIMUM);
		if (shaderConfig.isSupported(shaderList))
			return shaderConfig;
		shaderConfig = ShaderConfig.fromSettings(ShaderSettings.HIGH);
		if (shaderConfig.isSupported(shaderList))
			return shaderConfig;
		shaderConfig = ShaderConfig.fromSettings(ShaderSettings.MEDIUM);
		if (shaderConfig.isSupported(shaderList))
			return shaderConfig;
		shaderConfig = ShaderConfig.fromSettings(ShaderSettings.LOW);
		if (shaderConfig.isSupported(shaderList))
			return shaderConfig;
		shaderConfig = ShaderConfig.fromSettings(ShaderSettings.DEBUG);
		if (shaderConfig.isSupported(shaderList))
			return shaderConfig;

		return null;
	}

	/**
	 * Kept private, so outside code builds configs only through the two public constructors.
	 */
	private ShaderConfig() {
	}

	/**
	 * Each library entry is turned into its toString name, with null staying null, then handed to
	 * the String constructor for interning.
	 */
	public ShaderConfig(
			ShaderLibrary lightModel,
			ShaderLibrary textureMapping,
			ShaderLibrary multiTextureMapping,
			ShaderLibrary opacityMapping,
			ShaderLibrary reflectionMapping,
			ShaderLibrary refractionMapping,
			ShaderLibrary normalMapping,
			ShaderLibrary heightMapping) {
		this(
				lightModel==null?
						null
						: lightModel.toString()
				,
				textureMapping==null?
						null
						: textureMapping.toString()
				,
				multiTextureMapping==null?
						null
						: multiTextureMapping.toString()
				,
				opacityMapping==null?
						null
						: opacityMapping.toString()
				,
				reflectionMapping==null?
						null
						: reflectionMapping.toString()
				,
				refractionMapping==null?
						null
						: refractionMapping.toString()
				,
				normalMapping==null?
						null
						: normalMapping.toString()
				,
				heightMapping==null?
						null
						: heightMapping.toString()
				);
	}

	public ShaderConfig(
			String lightModel,
			String textureMapping,
			String multiTextureMapping,
			String opacityMapping,
			String reflectionMapping,
			String refractionMapping,
			String normalMapping,
			String heightMapping) {
		super();
		// Names are interned, so toSettings and contains match them by reference to the
		// ShaderLibrary names however they were built.
		this.lightModel = lightModel == null ? null : lightModel.intern();
		this.textureMapping = textureMapping == null ? null : textureMapping.intern();
		this.multiTextureMapping = multiTextureMapping == null ? null : multiTextureMapping.intern();
		this.opacityMapping = opacityMapping == null ? null : opacityMapping.intern();
		this.reflectionMapping = reflectionMapping == null ? null : reflectionMapping.intern();
		this.refractionMapping = refractionMapping == null ? null : refractionMapping.intern();
		this.normalMapping = normalMapping == null ? null : normalMapping.intern();
		this.heightMapping = heightMapping == null ? null : heightMapping.intern();
	}

	/**
	 * Goes through the String constructor, so the copy's names are interned again; names already
	 * interned come back as the same references.
	 */
	@Override
	public ShaderConfig clone() {
		return new ShaderConfig(
				lightModel,
				textureMapping,
				multiTextureMapping,
				opacityMapping,
				reflectionMapping,
				refractionMapping,
				normalMapping,
				heightMapping);
	}

	/**
	 * See {@link Object#clone()}
	 */
	public ShaderConfig copy() {
		return clone();
	}

	/**
	 * Copies the references without interning, so this instance is exactly as comparable by
	 * reference as the source. shaderConfig must not be null, since its fields are read directly.
	 */
	public void copyFrom(final ShaderConfig shaderConfig) {
		this.lightModel = shaderConfig.lightModel;
		this.textureMapping = shaderConfig.textureMapping;
		this.multiTextureMapping = shaderConfig.multiTextureMapping;
		this.opacityMapping = shaderConfig.opacityMapping;
		this.reflectionMapping = shaderConfig.reflectionMapping;
		this.refractionMapping = shaderConfig.refractionMapping;
		this.normalMapping = shaderConfig.normalMapping;
		this.heightMapping = shaderConfig.heightMapping;
	}

	/**
	 * Compares names by content, not by reference. Configs whose fields hold equal but uninterned
	 * strings are therefore equal here, even when toSettings does not recognise them. super.equals
	 * only short-cuts the identical object.
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (super.equals(obj))
			return true;
		if (!(obj instanceof ShaderConfig))
			return false;
		final ShaderConfig other = (ShaderConfig)obj;
		if ((lightModel==null ? other.lightModel==null : lightModel.equals(other.lightModel))
				&& (textureMapping==null ? other.textureMapping==null : textureMapping.equals(other.textureMapping))
				&& (multiTextureMapping==null ? other.multiTextureMapping==null : multiTextureMapping.equals(other.multiTextureMapping))
				&& (opacityMapping==null ? other.opacityMapping==null : opacityMapping.equals(other.opacityMapping))
				&& (reflectionMapping==null ? other.reflectionMapping==null : reflectionMapping.equals(other.reflectionMapping))
				&& (refractionMapping==null ? other.refractionMapping==null : refractionMapping.equals(other.refractionMapping))
				&& (normalMapping==null ? other.normalMapping==null : normalMapping.equals(other.normalMapping))
				&& (heightMapping==null ? other.heightMapping==null : heightMapping.equals(other.heightMapping))) {
			return true;
		}
		return false;
	}

	/**
	 * Hashes the same eight fields that equals compares, so equal configs get equal hash codes.
	 */
	@Override
	public final int hashCode() {
		return Objects.hash(lightModel, textureMapping, multiTextureMapping, opacityMapping, reflectionMapping, refractionMapping, normalMapping, heightMapping);
	}

	/**
	 * Matches the entry's toString name by reference through contains(String).
	 */
	public boolean contains(final ShaderLibrary shaderlibrary) {
		return contains(shaderlibrary.toString());
	}

	/**
	 * A null name never matches, even when slots are null; any other name matches only the
	 * identical String object. Example: a new String with the same text as an interned slot gives
	 * false unless it is interned first.
	 */
	public boolean contains(final String name) {
		return name!=null && (lightModel==name || textureMapping==name || multiTextureMapping==name || opacityMapping==name || reflectionMapping==name || refractionMapping==name || normalMapping==name || heightMapping==name);
	}

	/**
	 * Every slot must be a key of shaderList; the chain stops at the first missing one.
	 */
	public boolean isSupported(final ShaderList<?> shaderList) {
		return shaderList.containsKey(lightModel)
				&& shaderList.containsKey(textureMapping)
				&& shaderList.containsKey(multiTextureMapping)
				&& shaderList.containsKey(opacityMapping)
				&& shaderList.containsKey(reflectionMapping)
				&& shaderList.containsKey(refractionMapping)
				&& shaderList.containsKey(normalMapping)
				&& shaderList.containsKey(heightMapping);
	}
}
