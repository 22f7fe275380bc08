package org.daldador.model.reader.jmf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Iterator;

import org.daldador.io.Stream;
import org.daldador.model.Model;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.daldador.model.util.AnimationUtil;

/**
 * Reads a file that is a single serialized Model object.
 */
public class JMFReader implements ModelReader
{
	public static final String JMF_EXT = "JMF";
	
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		String folder = settings.modelFolder;
		String name = settings.modelName;
		
		Stream stream = new Stream(folder, name);
		
		InputStream inputStream = stream.openStream();
		try
		{
			ObjectInputStream reader = createObjectInputStream(new BufferedInputStream(inputStream));
			/*
			 * Leemos el modelo sobreescribiendo el modelo actual y conservando sus medias
			 */
			MediaManager mediaManager = model.medias;
			// copyFrom replaces medias along with the rest, which is why it is saved first and put
			// back below.
			model.copyFrom((Model)reader.readObject());
			model.initialize();
			setupAnimation(model);
			model.medias = mediaManager;
			
			if(model.medias != null)
				model.medias.texturePaths.add(folder);
		}
		catch(ClassNotFoundException e)
		{
			// Also raised for classes rejected by resolveClass, so disallowed types surface as a
			// format error.
			throw new ModelReaderException("Invalid JMF format [" + e.getMessage() + "]");
		}
		finally
		{
			inputStream.close();
		}
		
		settings.postProcess.postProcess(model);
	}
	
	/**
	 * Opens an object stream that only resolves model and java platform classes
	 */
	private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// Counts array dimensions so "[Lorg.daldador.X;" is checked as "org.daldador.X";
				// names without '[' are checked unchanged.
				String className = desc.getName();
				int dims = 0;
				while(dims < className.length() && className.charAt(dims) == '[')
					dims++;
				className = className.substring(dims);
				if(dims > 0 && className.startsWith("L") && className.endsWith(";"))
					className = className.substring(1, className.length() - 1);
				else if(dims > 0 && className.length() == 1)
					return super.resolveClass(desc);
				if(!className.startsWith("org.daldador.") && !className.startsWith("java."))
					throw new ClassNotFoundException("Class not allowed in model file: " + desc.getName());
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * This method set right animation time on model and all childs
	 */
	private void setupAnimation(Model model)
	{
		if(model.animations.size() > 0)
		{
			if(model.animState == null) model.animState = new AnimationState();
			AnimationUtil.selectAnimation(model, 0);
		}
		for(Iterator<Model> it = model.links.iterator(); it.hasNext();)
		{
			Model child = it.next();
			
			setupAnimation(child);
		}
	}

	public boolean isSupported(ModelReaderSettings settings)
	{
		// Matches any name ending in "jmf" in any case.
		return (settings.modelName.toUpperCase().endsWith(JMF_EXT));
	}
}
