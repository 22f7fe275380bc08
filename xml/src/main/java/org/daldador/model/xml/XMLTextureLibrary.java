package org.daldador.model.xml;

import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XMLTextureLibrary
 * => XMLTexture
 */
public class XMLTextureLibrary
{
	public String name = null;
	public Vector<XMLTexture> textures;// XMLTexture


	public XMLTextureLibrary()
	{
		this.textures = new Vector<XMLTexture>();
	}
	
	
	/**
	 * read
	 */
	public static XMLTextureLibrary read(Stream stream) throws IOException
	{
		return (new TextureLibraryParser(parse(stream))).parseTextureLibrary();
	}

	/**
	 * Parses an XML library file as XMLWorld.read does: external entities are not resolved, and
	 * SAX and configuration errors are rewrapped as IOException.
	 */
	static Document parse(Stream stream) throws IOException
	{
		// An IOException from openStream or parse passes through unwrapped. The wrapped ones read
		// like "SAXParseException: message".
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(stream.openStream());
		}catch(SAXException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}catch(ParserConfigurationException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());}
	}
}
