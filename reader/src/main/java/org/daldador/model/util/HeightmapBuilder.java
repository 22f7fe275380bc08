package org.daldador.model.util;

import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.terrain.Heightmap;

/**
 * Builds the terrain grid mesh of a Heightmap with ModelUtil.createTerrain.
 */
public class HeightmapBuilder
{
	/**
	 * @param withTexCoords false drops the texture coordinates that createTerrain builds
	 */
	public static Mesh createMesh(Heightmap terrain, boolean withTexCoords)
	{
		// Scratch model used only to run createTerrain; its first mesh is returned on its own.
		Model scratch = new Model(null);
		ModelUtil.createTerrain(scratch, terrain);
		Mesh mesh = scratch.meshes.get(0);
		if(!withTexCoords)
		{
			mesh.texCoords = null;
			// The faces' indices are cleared too, so no face points into the texture array just
			// set to null.
			for(Face face : mesh.faces)
				face.texCoordsId = null;
		}
		return mesh;
	}
}
