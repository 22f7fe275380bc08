/*
 * Loads the textures named by a model's or material's maps, searching the model's texture
 * directories in order and writing the loaded TextureID back into each Map. Map names may end in a
 * marker that changes loading: a DOT3 or DUDV marker loads the plain image and then converts it,
 * and a cube map marker loads six face images. An optional TextureLibrary supplies per-name
 * loading parameters beforehand and records the parameters of newly loaded names afterwards. It
 * builds on TextureList by overriding its loadPictures and loadTextures steps.
 */
package org.daldador.model.material;

import com.telnotix.ati.DUDVMapGenerator;
import com.telnotix.ati.NormalMapGenerator;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.Vector;

import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.daldador.model.Model;
import org.daldador.texture.ITexture;
import org.daldador.texture.ITextureLoader;
import org.daldador.texture.TextureID;
import org.daldador.texture.TextureList;
import org.daldador.texture.TextureParam;

public class ModelTextureList extends TextureList implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;
	
	
	/**
	 * Markers appended to a map name; they are not part of the file name and are stripped before
	 * files are read.
	 */
	public static final transient String DOT3_EXT = "#DOT3#";
	public static final transient String DUDV_EXT = "#DUDV#";
	public static final transient String CUBEMAP_EXT = "#CUBE#";
	/**
	 * Face suffixes in the order the six cube images are loaded and listed: +x, -x, +y, -y, +z,
	 * -z.
	 */
	public static final transient String[] CUBEMAP_SUFFIXE = new String[] {
			"_posx", "_negx",
			"_posy", "_negy",
			"_posz", "_negz"
			};
	/**
	 * May be null, in which case no parameters are looked up or recorded.
	 */
	private final TextureLibrary textureLibrary;
	
	
	public ModelTextureList(ITextureLoader textureLoader)
	{
		this(textureLoader, null);
	}
	
	public ModelTextureList(ITextureLoader textureLoader, TextureLibrary textureLibrary)
	{
		super(textureLoader);
		this.textureLibrary = textureLibrary;
	}
	
	public ModelTextureList clone()
	{
		// Builds a fresh list over the same loader and library rather than copying this one's
		// state.
		return new ModelTextureList(this.textureLoader, this.textureLibrary);
	}
	
	
	public void loadTextures(Model model)
	{
		// Without directories there is nowhere to search, so nothing is loaded and the maps are
		// left untouched.
		if(model.medias.texturePaths.size() <= 0) return;
		
		loadTexturesImpl(model, model.medias.texturePaths);
	}
	
	/**
	 * Recursive textures loading
	 */
	protected void loadTexturesImpl(Model model, Vector<String> textureDirs)
	{
		/* Textures */
		for(Material material : model.materials)
		{
			loadTexturesImpl(material, textureDirs);
		}
		
		/* Linked models */
		for(Model linkedModel : model.links)
		{
			// Linked models are searched with the parent's directories, not their own.
			loadTexturesImpl(linkedModel, textureDirs);
		}
	}
	
	
	public void loadTextures(Model model, Material material)
	{
		if(model.medias.texturePaths.size() <= 0) return;
		
		loadTexturesImpl(material, model.medias.texturePaths);
	}
	
	/**
	 * Loads the textures of every map of the material
	 */
	protected void loadTexturesImpl(Material material, Vector<String> textureDirs)
	{
		/* Textures */
		for(Map map : material.maps)
		{
			// The returned TextureID is ignored here since loadTexture already stores it in the
			// Map.
			loadTexture(map, textureDirs);
		}
	}
	
	protected TextureID loadTexture(Map map, Vector<String> textureDirs)
	{
		TextureParam previousDefaultParam = null;
		TextureParam libraryTextureParam;
		// When the library knows this name, a clone of its parameters becomes the loader's default
		// for this one load, rather than the library's own object.
		if(this.textureLibrary != null && (libraryTextureParam = textureLibrary.getTextureParam(map.mapName)) != null)
		{
			previousDefaultParam = this.getTextureLoader().getDefaultTextureParam();
			this.getTextureLoader().setDefaultTextureParam(libraryTextureParam.clone());
		}
		
		TextureID texture = null;
		// Directories are tried in order and the first one that yields a texture wins.
		for(String textureDir : textureDirs)
		{
			texture = loadTexture(textureDir, map.mapName);
			if(texture != null) break;
		}
		
		if(texture != null)
		{
			// The name is replaced by the loaded texture's name, which is also the key used for
			// the library below.
			map.mapName = texture.getName();
			map.map = texture;
			
			if(this.textureLibrary != null && !this.textureLibrary.contains(map.mapName))
			{
				// Only names not yet in the library are recorded, with the parameters the loader
				// last used, so an existing entry is never overwritten and add does not throw
				// here.
				this.textureLibrary.add(map.mapName, this.textureLoader.getLastTextureParam().clone());
			}
		}
		else
		{
			DebugOutput.printf("Map not found or fail to load: %s\n", map.mapName);
			// On failure the map keeps its name but loses its texture and alpha flag, so
			// hasMapAlpha no longer reports it through mapAlpha.
			map.map = null;
			map.mapAlpha = false;
		}
		
		if(previousDefaultParam != null)
		{
			// Puts back the default swapped out above so the library's parameters apply to this
			// load only.
			this.getTextureLoader().setDefaultTextureParam(previousDefaultParam);
		}
		
		return texture;
	}
	
	
	@Override
	protected ITexture[] loadPictures(String path, String filename)
	{
		// The DOT3 and DUDV markers only need stripping here; the conversion happens in
		// loadTextures, keyed on the marked texture name.
		if(filename.endsWith(DOT3_EXT))
		{
			filename = filename.substring(0, filename.length() - DOT3_EXT.length());
		}
		else if(filename.endsWith(DUDV_EXT))
		{
			filename = filename.substring(0, filename.length() - DUDV_EXT.length());
		}
		else if(filename.endsWith(CUBEMAP_EXT))
		{
			filename = filename.substring(0, filename.length() - CUBEMAP_EXT.length());
			// Example: "sky.png#CUBE#" becomes "sky.png"; if extensionOf gives "png", the base is
			// "sky" and the faces are read from "sky_posx.png" through "sky_negz.png".
			String extension = new Stream(filename).extensionOf();
			filename = filename.substring(0, filename.length() - extension.length() - 1);
			final String filenameExt = "."+extension;
			
			// Any face that fails ends the load with null, so a cube map is never returned with
			// missing faces.
			ITexture[] textures = new ITexture[6];
			textures[0] = this.loadPicturesImpl_CubeMap(path, filename+CUBEMAP_SUFFIXE[0]+filenameExt);
			if(textures[0] == null) return null;
			textures[1] = this.loadPicturesImpl_CubeMap(path, filename+CUBEMAP_SUFFIXE[1]+filenameExt);
			if(textures[1] == null) return null;
			textures[2] = this.loadPicturesImpl_CubeMap(path, filename+CUBEMAP_SUFFIXE[2]+filenameExt);
			if(textures[2] == null) return null;
			textures[3] = this.loadPicturesImpl_CubeMap(path, filename+CUBEMAP_SUFFIXE[3]+filenameExt);
			if(textures[3] == null) return null;
			textures[4] = this.loadPicturesImpl_CubeMap(path, filename+CUBEMAP_SUFFIXE[4]+filenameExt);
			if(textures[4] == null) return null;
			textures[5] = this.loadPicturesImpl_CubeMap(path, filename+CUBEMAP_SUFFIXE[5]+filenameExt);
			if(textures[5] == null) return null;
			return textures;
		}
		
		return super.loadPictures(path, filename);
	}
	
	protected ITexture loadPicturesImpl_CubeMap(String path, String filename)
	{
		// Uses the parent loader for a single face file and keeps only its first image.
		ITexture[] textures = super.loadPictures(path, filename);
		if(textures == null) return null;
		return textures[0];
	}
	
	@Override
	protected TextureID loadTextures(ITexture[] textures, String textureName)
	{
		if(textureName.endsWith(DOT3_EXT))
		{
			// Only the first image is converted; the result replaces it before the parent builds
			// the TextureID.
			textures[0] = NormalMapGenerator.createDOT3(textures[0]);
		}
		else if(textureName.endsWith(DUDV_EXT))
		{
			textures[0] = DUDVMapGenerator.createDUDV(textures[0]);
		}
		else if(textureName.endsWith(CUBEMAP_EXT))
		{
			// Checks, when assertions are enabled, that the six faces from loadPictures arrived;
			// they are passed on unchanged.
			assert(textures.length >= 6);
		}
		
		return super.loadTextures(textures, textureName);
	}
	
	
	/**
	 * Lists the file names a texture name stands for, with the same stripping and cube expansion
	 * as loadPictures: one name for plain, DOT3 and DUDV textures and six for a cube map.
	 */
	public static Vector<String> realName(String filename)
	{
		Vector<String> filenames = new Vector<String>();
		if(filename.endsWith(DOT3_EXT))
		{
			filenames.add(filename.substring(0, filename.length() - DOT3_EXT.length()));
		}
		else if(filename.endsWith(DUDV_EXT))
		{
			filenames.add(filename.substring(0, filename.length() - DUDV_EXT.length()));
		}
		else if(filename.endsWith(CUBEMAP_EXT))
		{
			filename = filename.substring(0, filename.length() - CUBEMAP_EXT.length());
			String extension = new Stream(filename).extensionOf();
			filename = filename.substring(0, filename.length() - extension.length() - 1);
			final String filenameExt = "."+extension;
			
			filenames.add(filename+CUBEMAP_SUFFIXE[0]+filenameExt);
			filenames.add(filename+CUBEMAP_SUFFIXE[1]+filenameExt);
			filenames.add(filename+CUBEMAP_SUFFIXE[2]+filenameExt);
			filenames.add(filename+CUBEMAP_SUFFIXE[3]+filenameExt);
			filenames.add(filename+CUBEMAP_SUFFIXE[4]+filenameExt);
			filenames.add(filename+CUBEMAP_SUFFIXE[5]+filenameExt);
		}
		else
		{
			filenames.add(filename);
		}
		
		return filenames;
	}
}
