package org.daldador.model.reader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.daldador.model.Model;
import org.daldador.model.light.Lighting;
import org.daldador.model.visibility.ModelVisibility;

/**
 * Describe model files and options.
 */
public class ModelReaderSettings implements Serializable, Cloneable
{
	/**
	 * Changing any field's meaning without changing this id lets old serialized settings load with
	 * the wrong meaning.
	 */
	private static final long serialVersionUID = 259L;
	
	// Files
	/** The folder relative to the jar where to look for model files */
	public String modelFolder = null;
	/** The model name (without extension) */
	public String modelName = null;
	/** The folder relative to the jar where to look for weapon folder model */
	public String weaponFolder = null;
	/** The weapon model name (without extension) */
	public String weaponName = null;
	
	/** Animation can be disabled */
	public boolean animated = false;
	
	/** The folder relative to the jar where to look for animation files */
	public String animationFolder = null;
	/** The animation file name (without extension) */
	public String animationName = null;
	/**
	 * Copied as a fresh array in clone() so that edits to one copy's list do not show in the
	 * other.
	 */
	public String[] animationExtraNames = null;

	/** The folder relative to the jar where to look for texture files */
	public String textureFolder = null;
	/** The texture name (without extension) */
	public String textureName = null;
	
	/** The model is a MD3 character model */
	public boolean character = false;

	/** The disponible texture quality names */
	public String qualityName = null;
	/** The skin name used for the character model */
	public String skinName = null;
	
	// Options
	/** Used to scale the character models */
	public float height = 0.0f;
	/** Used to scale the weapon models */
	public float scale = 0.0f;

	/** Vertex lighting disabled/enabled */
	public Lighting.LightingMode lighting = Lighting.LightingMode.NO;
	
	/** May be used by some model reader */
	public boolean debug = false;
	
	/** The space partition mode */
	public ModelVisibility.OctreeMode spacePartitioning = ModelVisibility.OctreeMode.NONE;
	/** The maximum number of octree subdivisions */
	public int octreeMaxSubdivisions = -1;
	/** The maximum number of vertices allowed per subdivisions */
	public int octreeMaxVertices = -1;

	/** Every reader ends with it; it applies the lighting and space partitioning of these settings */
	public final PostProcess postProcess = new PostProcess();

	public final class PostProcess implements Serializable
	{
		private static final long serialVersionUID = 259L;

		public void postProcess(Model model)
		{
			Lighting.computeNormals(model, lighting);
			if(spacePartitioning != ModelVisibility.OctreeMode.NONE)
			{
				Model partitioned = (Model) ModelVisibility.newOctree(model, spacePartitioning).create(octreeMaxSubdivisions, octreeMaxVertices);
				// The octrees rebuild only the meshes; the links stay as they are.
				model.meshes = partitioned.meshes;
				model.modelUpdated();
			}
		}
	}

	
	/**
	 * Clones this instance to copy the collected datas.
	 */
	@Override
	public ModelReaderSettings clone()
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		
		settings.modelFolder = modelFolder;
		settings.modelName = modelName;
		
		settings.weaponFolder = weaponFolder;
		settings.weaponName = weaponName;
		
		settings.animated = animated;		
		settings.animationFolder = animationFolder;
		settings.animationName = animationName;
		settings.animationExtraNames = (animationExtraNames == null ? null : animationExtraNames.clone()); 
		
		settings.textureFolder = textureFolder;
		settings.textureName = textureName;
		
		settings.character = character;
		settings.qualityName = qualityName;
		settings.skinName = skinName;
		
		settings.height = height;
		settings.scale = scale;
		
		settings.lighting = lighting;
		
		settings.debug = debug;
		
		settings.spacePartitioning = spacePartitioning;
		settings.octreeMaxSubdivisions = octreeMaxSubdivisions;
		settings.octreeMaxVertices = octreeMaxVertices;
		
		return settings;
	}
	

	/**
	 * Fields count as equal when both are null; when only one side is null, the resulting
	 * NullPointerException is caught and yields false.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if(super.equals(obj))
			return true;
		if(!(obj instanceof ModelReaderSettings))
			return false;
		try {
			ModelReaderSettings it = (ModelReaderSettings)obj;
			
			if(modelFolder != null || it.modelFolder != null)
				if(!modelFolder.equals(it.modelFolder))
					return false;
	
			if(modelName != null || it.modelName != null)
				if(!modelName.equals(it.modelName))
					return false;
			
			if(weaponFolder != null || it.weaponFolder != null)
				if(!weaponFolder.equals(it.weaponFolder))
					return false;
			
			if(weaponName != null || it.weaponName != null)
				if(!weaponName.equals(it.weaponName))
					return false;
			
			if(this.animated != it.animated)
				return false;
			
			if(animationFolder != null || it.animationFolder != null)
				if(!animationFolder.equals(it.animationFolder))
					return false;

			if(animationName != null || it.animationName != null)
				if(!animationName.equals(it.animationName))
					return false;			
			
			// Extra names must match in the same order and count, not just as a set.
			boolean sameExtraNames = true;
			if(animationExtraNames != null || it.animationExtraNames != null)
			{
				String[] extraNames = animationExtraNames;
				if(extraNames.length == it.animationExtraNames.length)
				{
					for(int i = 0; i < it.animationExtraNames.length; i++)
					{
						String extraName = extraNames[i];
						String otherName = it.animationExtraNames[i];
						if(extraName != null || otherName != null)
							if(!extraName.equals(otherName))
							{
								sameExtraNames = false;
								break;
							}
					}
				}
				else
					sameExtraNames = false;
			}
			if(sameExtraNames == false)
				return false;

			if(textureFolder != null || it.textureFolder != null)
				if(!textureFolder.equals(it.textureFolder))
					return false;
			
			if(textureName != null || it.textureName != null)
				if(!textureName.equals(it.textureName))
					return false;
			
			if(this.character != it.character)
				return false;

			
			if(qualityName != null || it.qualityName != null)
				if(!qualityName.equals(it.qualityName))
					return false;
	
			if(skinName != null || it.skinName != null)
				if(!skinName.equals(it.skinName))
					return false;
			
			// Floats are compared exactly, so 0.1f and a recomputed 0.1f may differ.
			if(height != it.height)
				return false;
			if(scale != it.scale)
				return false;

			if(lighting != it.lighting)
				return false;
			if(debug != it.debug)
				return false;
			
			if(this.spacePartitioning != it.spacePartitioning)
				return false;
			if(this.octreeMaxSubdivisions != it.octreeMaxSubdivisions)
				return false;
			if(this.octreeMaxVertices != it.octreeMaxVertices)
				return false;
		} catch (NullPointerException e) {
			return false;
		}
		
		return true;
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash(modelFolder, modelName, weaponFolder, weaponName, animationFolder, animationName, textureFolder, textureName,
			qualityName, skinName, lighting, spacePartitioning) * 31 + Arrays.hashCode(animationExtraNames);
	}
}
