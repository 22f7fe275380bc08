/*
 * Builds an XMLTextureLibrary from a DOM document whose root carries the library name. Each direct
 * texture child becomes an XMLTexture with a new TextureParam, which is added to the library and
 * then filled by parseTextureParams from its child elements. The filter, wrap and target values
 * are read as hexadecimal through ModelLibraryParser.parseHexInt, and mipmap is read as a boolean.
 */
package org.daldador.model.xml;

import org.daldador.io.log.DebugOutput;
import org.daldador.texture.TextureParam;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class TextureLibraryParser implements XMLTextureLibraryTags
{
	private final Document document;

	
	public TextureLibraryParser(Document document)
	{
		this.document = document;
	}
	
	/**
	 * Parse the document and return the XMLTextureLibrary
	 * 
	 * @return The parsed XMLTextureLibrary
	 */
	public final XMLTextureLibrary parseTextureLibrary()
	{
		Element rootElement = document.getDocumentElement();
		XMLTextureLibrary currentTextureLibrary = new XMLTextureLibrary();
		// getAttribute yields an empty string, not null, when the root has no name attribute.
		currentTextureLibrary.name = rootElement.getAttribute(Attribs.name.toString());

		NodeList nl = rootElement.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)n;
				if(e.getTagName().equals(Tags.texture.toString()))
				{
					XMLTexture texture = new XMLTexture(e.getAttribute(Attribs.name.toString()), new TextureParam());
					// The texture is added before its parameters are parsed, so one with no valid
					// parameter elements still appears with TextureParam defaults.
					currentTextureLibrary.textures.add(texture);
					parseTextureParams(texture.textureParam, e);
		
					if(texture.name == null || texture.name.equals(""))
						DebugOutput.printf("%s don't have any name, using: %s", new Object[]{XMLTexture.class.getSimpleName(), texture.name});
				}
			}
		}

		return currentTextureLibrary;
	}
	
	private static void parseTextureParams(TextureParam textureParams, Element textureElement)
	{
		NodeList nl = textureElement.getChildNodes();
		for(int index = 0; index < nl.getLength(); index++)
		{
			Node n = nl.item(index);
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)n;
				String value = e.getTextContent();
				try
				{
					// Unknown element names make valueOf throw, and the catch skips only that
					// element.
					Tags tag = Tags.valueOf(e.getNodeName());
					switch(tag)
					{
					case mipmap:
						textureParams.mipmap = Boolean.parseBoolean(value);
						break;
					case minFilter:
						// Example: 0x2601 and 2601 both store 9729, while decimal-looking text
						// such as 9729 is read as hex and gives 38697.
						textureParams.minFilter = ModelLibraryParser.parseHexInt(value);
						break;
					case magFilter:
						textureParams.magFilter = ModelLibraryParser.parseHexInt(value);
						break;
					case wrapS:
						textureParams.wrapS = ModelLibraryParser.parseHexInt(value);
						break;
					case wrapT:
						textureParams.wrapT = ModelLibraryParser.parseHexInt(value);
						break;
					case target:
						textureParams.target = ModelLibraryParser.parseHexInt(value);
						break;
					}
				}catch(Exception ex) {};// Ignore unknown tags and invalid values.
			}
		}
	}
}
