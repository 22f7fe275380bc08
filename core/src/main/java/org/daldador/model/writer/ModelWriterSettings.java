/*
 * Writer settings extended with a texture rename map, author details and a debug flag.
 */
package org.daldador.model.writer;

import java.io.Serializable;
import java.util.HashMap;

public class ModelWriterSettings extends WriterSettings implements Serializable, Cloneable {
	private static final long serialVersionUID = 259L;

	/**
	 * Changes a texture filename using this map. iff!=null
	 * 
	 * EXAMPLE
	 * 
	 * textureNameMap.put("Wood.png", "Wood_D.tga");
	 * textureNameMap.put("Wood_L.png", "Wood_L.tga");
	 * textureNameMap.put("Metal.png", "Metal_D.tga");
	 */
	public HashMap<String, String> textureNameMap	= null;
	public String																					authorName		= null;
	public String																					authorEmail		= null;
	public String																					authorSite		= null;
	public boolean																				debug					= false;

	/**
	 * Builds a new instance by hand rather than through Object.clone. It copies the output folder
	 * and name, the three author fields and debug, and the copy shares the same String objects.
	 */
	@Override
	public ModelWriterSettings clone() {
		final ModelWriterSettings settings = new ModelWriterSettings();
		settings.outputFolder = this.outputFolder;
		settings.outputName = this.outputName;
		settings.authorName = this.authorName;
		settings.authorEmail = this.authorEmail;
		settings.authorSite = this.authorSite;
		settings.debug = this.debug;
		return settings;
	}
}
