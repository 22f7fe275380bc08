package org.daldador.model.reader.heightmap;

import java.io.IOException;

import org.daldador.io.Stream;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.util.HeightmapBuilder;
import org.daldador.terrain.Heightmap;
import org.daldador.texture.TextureReader;

/**
 * Builds a single terrain mesh from an image file read as a heightmap, with an optional diffuse
 * texture as its only material.
 */
public class HeightmapReader implements ModelReader
{
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		String folder = settings.modelFolder;
		String name = settings.modelName;
		
		// medias may be null; texture search paths are only registered when a media manager is
		// attached.
		if(model.medias != null)
			model.medias.texturePaths.add(folder);
		
		Heightmap terrain = new Heightmap(new Stream(folder, name), 0.0f, settings.height);
		// SCALE must be set before createMesh so the generated vertices use it.
		terrain.SCALE = settings.scale;
		Mesh mesh = HeightmapBuilder.createMesh(terrain, true);
		model.name = "";
		model.meshes.add(mesh);
		
		model.setCullBackFace(true);
		
		if(settings.textureName != null)
		{
			Map map = new Map();
			map.type = Map.MapType.DIFFUSE;
			map.mapName = settings.textureName;
			
			Material material = new Material();
			material.name = "terrain";
			material.maps.put(map);
			model.materials.add(material);
			// Index 0 is the slot the terrain material takes when the model had no materials
			// before this call.
			model.meshes.get(0).materialId = 0;
			
			if(settings.textureFolder != null)
			{
				if(model.medias != null)
				{
					model.medias.texturePaths.add(settings.textureFolder);
				}
			}
		}
		
		settings.postProcess.postProcess(model);
	}

	/**
	 * Support depends on whether the texture reader accepts the file contents, not on the file
	 * extension.
	 */
	public boolean isSupported(ModelReaderSettings settings)
	{
		Stream stream = new Stream(settings.modelFolder, settings.modelName);
		return new TextureReader().isSupported(stream);
	}
}
