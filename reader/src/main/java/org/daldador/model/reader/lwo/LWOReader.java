package org.daldador.model.reader.lwo;

import java.io.IOException;

import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.daldador.model.Model;
import org.daldador.model.reader.AnimationData;
import org.daldador.model.reader.AnimationStream;
import org.daldador.model.reader.ChunkBuilder;
import org.daldador.model.reader.ChunkReader;
import org.daldador.model.reader.ChunkReader.ChunkHeader;
import org.daldador.model.reader.ChunkType;
import org.daldador.model.reader.FormatId;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.LWSModelReader;
import org.daldador.model.reader.LwoFormReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;

public class LWOReader implements ModelReader
{
	public static final String LWO_EXT = "LWO";
	
	/**
	 * Overwritten from settings at the start of each read.
	 */
	public boolean DEBUG = true;
	
	/**
	 * Only valid during read; it is set to null in the finally block, so the helper methods below
	 * must not be called afterwards.
	 */
	public ChunkReader is;

	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		DEBUG = settings.debug;
		
		String folder = settings.modelFolder;
		String name = settings.modelName;
		
		model.name = name;
		
		if(model.medias != null)
			model.medias.texturePaths.add(folder);
		
		is = new ChunkReader(new Stream(folder, name));
		
		try
		{
			is.input.open();
			/*
			 * Now we reach the beginning of the FORM chunk :
			 * FORM ID
			 * length
			 * id
			 */
			// Read chunk header
			ChunkHeader form = is.readFormHeader();
			if(ChunkType.valueOf(form.id) == ChunkType.FORM)
			{
				// Read form id
				byte[] formId = new byte[4];
				is.readBytes(form, formId);
			
				FormatId id;
				try
				{
					// Unknown four-character ids make valueOf throw, which is reported as an
					// unsupported format.
					id = FormatId.valueOf(new String(formId));
				}
				catch(RuntimeException e)
				{
					throw new ModelReaderException("LWO format not supported: " + new String(formId));
				}
			
				if(id == FormatId.LWOB)
				{
					throw new ModelReaderException("LWOB format not supported");
				}
				else if(id == FormatId.LWO2)
				{
					LwoFormReader formReader = new LwoFormReader(this, settings.modelName);
					ChunkBuilder formBuilder = formReader.readForm(model, form);
				
					/*
					 * Read the animation file
					 */
					LWSModelReader animationReader;
					AnimationData animationData = null;
					// Without animation, load receives null animation data.
					if(settings.animated)
					{
						AnimationStream stream = new AnimationStream(new Stream(settings.animationFolder, settings.animationName));
						try
						{
							stream.open();
							animationReader = new LWSModelReader(this, stream);
							animationData = animationReader.read();
						}
						finally
						{
							stream.close();
						}
					}
					formBuilder.load(this, animationData);
				}
			
				// Runs for any FORM whose id passed valueOf, including ids that are neither LWOB
				// nor LWO2 and load no geometry.
				settings.postProcess.postProcess(model);
			}
			else
			{
				throw new ModelReaderException("Unable to read FORM chunk.");
			}
		}
		finally
		{
			is.input.close();
			is = null;
		}
	}

	public boolean isSupported(ModelReaderSettings settings)
	{
		return (settings.modelName.toUpperCase().endsWith(LWO_EXT));
	}
	
	/**
	 * Logs and consumes whatever remains of the parent chunk; marker only tags the message.
	 */
	public void skipDebug(ChunkHeader parent, int marker) throws IOException
	{
		if(parent.size - parent.offset > 0)
			debug("Skip " + (parent.size - parent.offset) + " bytes [" + marker +"]");
		skip(parent);
	}
	
	protected void skip(ChunkHeader parent) throws IOException
	{
		// A zero or negative remainder reads nothing, e.g. size 20, offset 12 reads 8 bytes.
		int toRead = parent.size - parent.offset;
		for(int i = 0; i < toRead; i++)
		{
			is.readUnsignedByte(parent);
		}
	}
	
	/**
	 * Debug mode stops on an unread child remainder; otherwise the remainder is skipped before the
	 * child's offset is added to the parent.
	 */
	public void byteReadDebug(ChunkHeader parent, ChunkHeader child, int marker) throws IOException
	{
		if(child.size > child.offset)
			debug("ERROR: " + child.size + ">" + child.offset + " [" + marker + "]");
		
		if(!DEBUG)
			skip(child);
		
		byteRead(parent, child);
	}
	
	protected void byteRead(ChunkHeader parent, ChunkHeader child)
	{
		parent.offset += child.offset;
	}
	
	public void checkChunkSize(ChunkHeader parent, ChunkHeader child, int marker)
	{
		// Example: parent size 100, offset 90 leaves 10 bytes, so a 12-byte child is reported.
		if(child.size > parent.size - parent.offset)
			debug("ERROR: " + parent.size + "-" + parent.offset + "=" + (parent.size - parent.offset) + ">" + child.size + " [" + marker + "]");
	}
	
	public void debug(String message)
	{
		if(DEBUG)
		{
			DebugOutput.println(message);
			// "ERROR" messages throw only in debug mode; with debug off they are neither printed
			// nor raised.
			if(message.startsWith("ERROR"))
			{
				throw new RuntimeException(message);
			}
		}
	}
}
