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
 * XMLModelLibrary
 * => XMLModel
 */
public class XMLModelLibrary
{
	public Vector<XMLModel> models;// XMLModel


	public XMLModelLibrary()
	{
		this.models = new Vector<XMLModel>();
	}
	
	/**
	 * Return the first XMLModel of that name, or null.
	 */
	public XMLModel search(String modelName)
	{
		for(XMLModel xmlModel : models)
		{
			if(modelName.equals(xmlModel.name))
				return xmlModel;
		}
		return null;
	}
	
	
	/**
	 * read
	 */
	public static XMLModelLibrary read(Stream stream) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(stream.openStream());
			return (new ModelLibraryParser(document)).parseModelLibrary();
		}catch(SAXException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}catch(ParserConfigurationException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());}
	}
}
