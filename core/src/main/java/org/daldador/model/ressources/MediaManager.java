/*
 * Holds lists of texture and shader paths, plus tables of the textures and shaders that are
 * loaded. The tables are transient, so Java serialization leaves them out. Because clone returns
 * the same instance, copies share all resources; shareRessources merges another manager into this
 * one.
 */
package org.daldador.model.ressources;

import java.util.Map;
import java.util.Vector;

import org.daldador.model.material.ModelTextureList;
import org.daldador.renderer.IGLRenderer;
import org.daldador.shader.ShaderID;
import org.daldador.shader.ShaderList;
import org.daldador.texture.TextureID;

/**
 * <p> There is 2 kinds of ressources:<br>
 * <li> No gl ressources such as reader paths:
 * 	ex: texturePath, shaderPath
 * <li> OpenGl ressources such as loaded ressources:
 *  ex: textures, shaders
 */
public class MediaManager
{
	public transient ModelTextureList textures = null;
	public Vector<String> texturePaths = new Vector<String>();
	
	public transient ShaderList<ShaderID> shaders = null;
	public Vector<String> shaderPaths = new Vector<String>();
	

	/**
	 * Returns this instance, ressources are shared.
	 */
	@Override
	public MediaManager clone()
	{
		return this;
	}
	
	public void acquiereRessource()
	{
	}
	
	public void leaveRessource()
	{
	}
	
	/**
	 * Adds each path or table entry from the other manager that this one lacks. Returns true if
	 * anything was added or adopted, and false when nothing changed.
	 */
	public boolean shareRessources(MediaManager mediaManager)
	{
		boolean shared = false;
		
		if(mediaManager.texturePaths != null)
		{
			if(texturePaths != null)
			{
				for (String path : mediaManager.texturePaths)
				{
					if(!texturePaths.contains(path))
					{
						texturePaths.add(path);
						shared = true;
					}
				}
			}
			else
			{
				// With no list of its own, this manager takes the other's list object rather than
				// a copy, so later additions through either manager appear in both.
				texturePaths = mediaManager.texturePaths;
				shared = true;
			}
		}
		if(mediaManager.textures != null)
		{
			if(textures != null)
			{
				for (Map.Entry<String, TextureID> entry : mediaManager.textures.entrySet())
				{
					// On a key clash the entry already held here is kept and the other is ignored.
					if(!textures.containsKey(entry.getKey()))
					{
						textures.put(entry.getKey(), entry.getValue());
						shared = true;
					}
				}
			}
			else
			{
				textures = mediaManager.textures;
				shared = true;
			}
		}
		
		
		if(mediaManager.shaders != null)
		{
			if(shaders != null)
			{
				for (Map.Entry<String, ShaderID> entry : mediaManager.shaders.entrySet())
				{
					if(!shaders.containsKey(entry.getKey()))
					{
						shaders.put(entry.getKey(), entry.getValue());
						shared = true;
					}
				}
			}
			else
			{
				shaders = mediaManager.shaders;
				shared = true;
			}
		}
		
		return shared;
	}

	
	/**
	 * Null tables are skipped, and the path lists stay as they are.
	 */
	public void unloadAll(IGLRenderer gl)
	{
		if(textures != null)
			textures.unloadAll();
		if(shaders != null)
			shaders.unloadAll(gl);
	}
}
