package org.daldador.model.xml;

/**
 * Element and attribute names of the model library XML.
 */
public interface XMLModelLibraryTags
{
	/**
	 * Constant names are the element names; the parser maps tags back with valueOf, so renaming breaks
	 * existing files. model is the element of one library entry, the others are its settings.
	 */
	enum Tags
	{
		model,
		modelFolder, modelName,
		weaponFolder, weaponName,
		animationFolder, animationName, animated,
		textureFolder, textureName,
		character, skinName, qualityName,
		height, scale,
		lighting, debug,
		spacePartitioning, octreeMaxSubdivisions, octreeMaxVertices
	}

	/**
	 * name is read from the model element as the entry's name. When it is empty, modelName is used
	 * instead.
	 */
	enum Attribs
	{
		name
	}
}
