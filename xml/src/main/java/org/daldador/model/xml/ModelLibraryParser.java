/*
 * Builds an XMLModelLibrary from a DOM document: parseModelLibrary scans the root's direct
 * children and hands each model element to parseModel. parseModel creates an XMLModel with fresh
 * ModelReaderSettings and copies each known child element's text into the matching setting. When
 * the name attribute is empty, it falls back to the settings' model name. Repeated animationName
 * elements are gathered by addAnimationName, and parseHexInt is a shared helper that the texture
 * parser also calls for its numeric parameters.
 */
package org.daldador.model.xml;

import org.daldador.io.log.DebugOutput;
import org.daldador.model.light.Lighting.LightingMode;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.visibility.ModelVisibility.OctreeMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ModelLibraryParser implements XMLTextureLibraryTags
{
	/**
	 * Source DOM; it must be set before parseModelLibrary is called.
	 */
	Document document;
	
	
	public ModelLibraryParser(Document document)
	{
		this.document = document;
	}
	
	/**
	 * Parse the document and return the XMLModelLibrary
	 * 
	 * @return The parsed XMLModelLibrary
	 */
	public final XMLModelLibrary parseModelLibrary()
	{
		Element rootElement = document.getDocumentElement();
		// Only direct children of the root named model are read; other elements and nested
		// levels are ignored.
		XMLModelLibrary xmlLibrary = new XMLModelLibrary();
		
		NodeList nl = rootElement.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)n;
				// The tag match is an exact, case-sensitive string comparison against the enum
				// constant's name.
				if(e.getTagName().equals(XMLModelLibraryTags.Tags.model.toString()))
					parseModel(xmlLibrary, e);
			}
		}
		
		return xmlLibrary;
	}
	
	/**
	 * Parse a model
	 */
	static void parseModel(XMLModelLibrary xmlLibrary, Element modelElement)
	{
		// Settings start from ModelReaderSettings defaults, and only fields whose elements appear
		// are overwritten; a repeated scalar element keeps its last value.
		XMLModel xmlModel = new XMLModel();
		xmlModel.settings = new ModelReaderSettings();
		xmlModel.name = modelElement.getAttribute(XMLModelLibraryTags.Attribs.name.toString());
		// The model joins the library before its children are read, so it is kept even if every
		// child element is rejected.
		xmlLibrary.models.add(xmlModel);
		
		NodeList nl = modelElement.getChildNodes();
		for(int index = 0; index < nl.getLength(); index++)
		{
			Node n = nl.item(index);
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)n;
				// Text is used untrimmed. Float.parseFloat tolerates surrounding whitespace, but
				// Integer.parseInt and the enum valueOf calls throw on it, so the element is
				// skipped, and Boolean.parseBoolean yields false.
				String value = e.getTextContent();
				try
				{
					// valueOf throws IllegalArgumentException for an element name with no matching
					// constant; the catch below drops only that element and the loop continues
					// with the next sibling.
					XMLModelLibraryTags.Tags tag = XMLModelLibraryTags.Tags.valueOf(e.getNodeName());
					switch(tag)
					{
						case modelFolder:
							xmlModel.settings.modelFolder = value;
							break;
						case modelName:
							xmlModel.settings.modelName = value;
							break;
						case weaponFolder:
							xmlModel.settings.weaponFolder = value;
							break;
						case weaponName:
							xmlModel.settings.weaponName = value;
							break;
						case animationFolder:
							xmlModel.settings.animationFolder = value;
							break;
						case animationName:
							addAnimationName(xmlModel, value);
							break;
						case animated:
							// parseBoolean never throws: only "true" in any letter case gives
							// true, and anything else gives false.
							xmlModel.settings.animated = Boolean.parseBoolean(value);
							break;
						case textureFolder:
							xmlModel.settings.textureFolder = value;
							break;
						case textureName:
							xmlModel.settings.textureName = value;
							break;
						case character:
							xmlModel.settings.character = Boolean.parseBoolean(value);
							break;
						case skinName:
							xmlModel.settings.skinName = value;
							break;
						case qualityName:
							xmlModel.settings.qualityName = value;
							break;
						case height:
							xmlModel.settings.height = Float.parseFloat(value);
							break;
						case scale:
							xmlModel.settings.scale = Float.parseFloat(value);
							break;
						case lighting:
							// The text must name a LightingMode constant exactly; otherwise the
							// element is ignored and the default stays.
							xmlModel.settings.lighting = LightingMode.valueOf(value);
							break;
						case debug:
							xmlModel.settings.debug = Boolean.parseBoolean(value);
							break;
						case spacePartitioning:
							xmlModel.settings.spacePartitioning = OctreeMode.valueOf(value);
							break;
						case octreeMaxSubdivisions:
							xmlModel.settings.octreeMaxSubdivisions = Integer.parseInt(value);
							break;
						case octreeMaxVertices:
							xmlModel.settings.octreeMaxVertices = Integer.parseInt(value);
							break;
					}
				}catch(Exception ex) {};// Ignore unknown tags and invalid values.
			}
		}
		
		// getAttribute returns an empty string for a missing attribute. Example: a model with no
		// name attribute and a modelName element containing tree ends up named tree.
		if(xmlModel.name == null || xmlModel.name.equals(""))
		{
			xmlModel.name = xmlModel.settings.modelName;
			DebugOutput.printf("%s don't have any name, using: %s", new Object[]{XMLModel.class.getSimpleName(), xmlModel.name});
		}
	}
	
	private static void addAnimationName(XMLModel xmlModel, String value)
	{
		// The first animationName fills animationName, and each later one is appended to
		// animationExtraNames, growing the array by one. Example: a, b, c gives animationName a
		// and extras [b, c].
		if(xmlModel.settings.animationName == null)
			xmlModel.settings.animationName = value;
		else
		{
			if(xmlModel.settings.animationExtraNames == null)
			{
				String[] extra = new String[1];
				extra[0] = value;
				xmlModel.settings.animationExtraNames = extra;
			}
			else 
			{
				// Copies into a new array one slot longer, keeping earlier extras in document
				// order.
				String[] extra = new String[xmlModel.settings.animationExtraNames.length + 1];
				for(int i=0; i<xmlModel.settings.animationExtraNames.length; i++)
					extra[i] = xmlModel.settings.animationExtraNames[i];
				extra[extra.length-1] = value;
				xmlModel.settings.animationExtraNames = extra;
			}
		}
	}
	
	/**
	 * Leaves document null, so parseModelLibrary needs the other constructor.
	 */
	ModelLibraryParser() {}
	
	/**
	 * Accepts values with or without a 0x prefix, e.g. "0x2601" and "2601" both give 9729. A
	 * leading minus is kept ("-1" gives -1); non-hex text throws NumberFormatException.
	 */
	public static int parseHexInt(String value)
	{
		return Integer.parseInt(value.replace("0x", "").replace("0X", ""), 16);
	}
}
