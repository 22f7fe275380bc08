/*
 * Serializable world description that converts between a World and a world.xml file in both
 * directions. read parses a stream into a DOM and passes it to XMLWorldReader. write builds a DOM
 * from the model libraries, instances and paths and writes it to the output file. createFrom
 * captures a live World, and load or loadNoFail rebuild one by registering models from an
 * XMLModelLibrary before creating instances. createXMLModelLibrarySettings derives the matching
 * model library file name from a world file name.
 */
package org.daldador.world.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.daldador.model.writer.WriterSettings;
import org.daldador.model.xml.XMLModelLibrary;
import org.daldador.world.ModelInstance;
import org.daldador.world.World;
import org.daldador.world.path.SplineTrajectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XMLWorld
 * => World read
 * => World write
 */
public class XMLWorld implements Serializable
{
	private static final long serialVersionUID = 259L;
	

	/**
	 * Suffix expected after a dot, compared case-insensitively.
	 */
	public static final String XMLWORLD_EXTENSION = "world.xml";
	/**
	 * Compute ModelReaderSettings to search and load a XMLModelLibrary file.
	 */
	public static ModelReaderSettings createXMLModelLibrarySettings(ModelReaderSettings settings)
	{
		String modelName = settings.modelName;
		// Example: Town.World.XML passes the check and becomes Town.model.xml; the suffix is cut
		// by length, so its letter case does not matter. Any other ending is rejected.
		if(!modelName.toLowerCase().endsWith("." + XMLWORLD_EXTENSION))
			throw new InvalidParameterException("Invalid extension (" + modelName + ")");
		// Only the clone's modelName is changed.
		ModelReaderSettings librarySettings = settings.clone();
		librarySettings.modelName = modelName.substring(0, modelName.length() - ("." + XMLWORLD_EXTENSION).length()) + ".model.xml";
		
		return librarySettings;
	}
	
	
	public String name = null;
	/**
	 * All three vectors are created empty by the constructor and filled by createFrom or by the
	 * reader.
	 */
	public Vector<XMLModelInstance> instances;// XMLModelInstance
	public Vector<SplineTrajectory> pathes;//SplineTrajectory
	/**
	 * Written out as model_library elements; createFrom stores the world name as the only entry.
	 */
	public Vector<String> modelLibraries;// String
	

	/**
	 * Create an XMLWorld from a World
	 */
	public static XMLWorld createFrom(World world)
	{
		// Settings
		XMLWorld xmlWorld = new XMLWorld();
		xmlWorld.name = world.name;

		// Instances
		Iterator it = world.getInstanceIterator();
		while(it.hasNext())
		{
			ModelInstance instance = (ModelInstance)it.next();
			// Adds one XMLModelInstance per live instance, in the world's iteration order.
			xmlWorld.instances.add(XMLModelInstance.createFrom(instance));
		}
		
		// Pathes
		for(int i=0; i<world.getNumPathes(); i++)
		{
			// Trajectories stay SplineTrajectory objects and are serialized by
			// XMLWorldUtil.writeTrajectory when written.
			xmlWorld.pathes.add(world.getPath(i));
		}

		xmlWorld.modelLibraries.add(world.name);
		
		return xmlWorld;
	}
	
	public XMLWorld()
	{
		this.instances = new Vector<XMLModelInstance>();
		this.pathes = new Vector<SplineTrajectory>();
		this.modelLibraries = new Vector<String>();
	}

	public final String toString() {return name;}
	
	
	/**
	 * read and write
	 */
	public static XMLWorld read(Stream stream) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(stream.openStream());
			// Parser and configuration errors are logged with their stack and rethrown as
			// IOException carrying the exception's simple class name and message.
			return (new XMLWorldReader(document)).readWorld();
		}catch(SAXException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}catch(ParserConfigurationException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());}
	}
	
	public void write(WriterSettings settings) throws IOException
	{
		try
		{
			// All data written below is read through the helper's world field.
			XMLWorldUtil xmlWorldUtil = new XMLWorldUtil(this);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			document.setXmlVersion("1.0");
			document.setStrictErrorChecking(true);
	
			// World
			Element worldElement = document.createElement("world");
			// The root element is world with the world name as its name attribute; children follow
			// in the order model libraries, instances, then paths.
			worldElement.setAttribute(XMLWorldTags.Attribs.name.toString(), xmlWorldUtil.world.name);
			document.appendChild(worldElement);
	
			for(String modelLibrary : xmlWorldUtil.world.modelLibraries)
			{
				Element modelLibraryElement = document.createElement(XMLWorldTags.Tags.model_library.toString());
				modelLibraryElement.setTextContent(modelLibrary);
				worldElement.appendChild(modelLibraryElement);
			}
			for(XMLModelInstance instance : xmlWorldUtil.world.instances)
			{
				// XMLModelInstance
				Element instanceElement = document.createElement(XMLWorldTags.Tags.instance.toString());
				// Each instance element holds type and name attributes, a model child with the
				// model name, an optional transform, and one animation child per animation
				// setting.
				instanceElement.setAttribute(XMLWorldTags.Attribs.type.toString(), instance.instanceType.toString());
				instanceElement.setAttribute(XMLWorldTags.Attribs.name.toString(), instance.instanceName);
				worldElement.appendChild(instanceElement);
				
				Element modelElement = document.createElement(XMLWorldTags.Tags.model.toString());
				modelElement.setTextContent(instance.modelName);
				instanceElement.appendChild(modelElement);
				
				// Transform
				if(instance.transform != null)
					XMLWorldUtil.writeTransform(document, instanceElement, instance.transform);
				
				// Animations
				for(XMLAnimationSettings animation : instance.animations)
				{
					Element animationElement = document.createElement(XMLWorldTags.Tags.animation.toString());
					instanceElement.appendChild(animationElement);
					
					Element animationModelElement = document.createElement(XMLWorldTags.Tags.model.toString());
					animationModelElement.setTextContent(animation.modelName);
					animationElement.appendChild(animationModelElement);
						
					Element animationIndexElement = document.createElement(XMLWorldTags.Tags.animation_index.toString());
					// The index is written in decimal and the active flag as true or false, for
					// example 2 and true.
					animationIndexElement.setTextContent("" + animation.animationId);
					animationElement.appendChild(animationIndexElement);
					
					Element animationActiveElement = document.createElement(XMLWorldTags.Tags.animation_active.toString());
					animationActiveElement.setTextContent("" + animation.animationActive);
					animationElement.appendChild(animationActiveElement);
				}
			}
			
			for(SplineTrajectory path : xmlWorldUtil.world.pathes)
			{
				xmlWorldUtil.writeTrajectory(document, worldElement, path);
			}
	
			// Output write
			File file = new File(settings.outputFolder, settings.outputName);
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				DOMSource source = new DOMSource(document);
				StreamResult result = new StreamResult(out);
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				xformer.setOutputProperty(OutputKeys.INDENT, "yes");
				xformer.transform(source, result);
			}
			finally
			{
				// Closing in finally releases the file even when the transform throws.
				out.close();
			}
		}catch(TransformerException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}catch(ParserConfigurationException e) {DebugOutput.printStack(e); throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());}
	}


	/**
	 * loadModels
	 */
	public void loadModels(World world, XMLModelLibrary xmlModelLibrary) throws IOException
	{
		// Stops at the first model that cannot be loaded and propagates its IOException; models
		// loaded before it stay in the world.
		for(XMLModelInstance xmlModelInstance : instances)
		{
			xmlModelInstance.loadModel(world, xmlModelLibrary);
		}
	}
	/**
	 * load
	 * 
	 * @param xmlModelLibrary The library to use to load models
	 * @param mediaManager The MediaManager to store loaded resources
	 * @return The created World
	 * @throws IOException
	 */
	public World load(XMLModelLibrary xmlModelLibrary, MediaManager mediaManager) throws IOException
	{
		World world = new World(mediaManager);
		world.name = name;

		// Load models
		loadModels(world, xmlModelLibrary);

		// Create instances
		ModelInstance modelInstance;
		// All models are loaded before the first instance is created, because createInstance only
		// looks models up and never loads them.
		for(XMLModelInstance xmlModelInstance : instances)
		{
			modelInstance = xmlModelInstance.createInstance(world.settings.models, xmlModelLibrary);
			world.addInstance(modelInstance);
		}
		
		// Add pathes
		for(SplineTrajectory path : pathes)
			world.addPath(path);
		
		return world;
	}
	/**
	 * loadNoFail
	 * => same as load, but a model that fails to load is skipped together with its instance, and the others are processed.
	 * 
	 * @param xmlModelLibrary The library to use to load models
	 * @param mediaManager The MediaManager to store loaded resources
	 * @return The created World
	 */
	public World loadNoFail(XMLModelLibrary xmlModelLibrary, MediaManager mediaManager)
	{
		World world = new World(mediaManager);
		world.name = name;

		// Load models and create instances
		ModelInstance modelInstance;
		for(XMLModelInstance xmlModelInstance : instances)
		{
			try
			{
				// Any exception from loading, including a model missing from the library, skips
				// only this instance; later instances, even ones sharing an already loaded model,
				// are still created.
				xmlModelInstance.loadModel(world, xmlModelLibrary);
			}catch(Exception ex){continue;}// Just ignore
			modelInstance = xmlModelInstance.createInstance(world.settings.models, xmlModelLibrary);
			world.addInstance(modelInstance);
		}
		
		// Add pathes
		for(SplineTrajectory path : pathes)
			world.addPath(path);
		
		return world;
	}
}
