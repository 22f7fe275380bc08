/*
 * Reads ASE samples through the shared reader list. It checks the materials and their maps, the
 * axis swap of positions, the split of faces by sub-material into sub-meshes and the parent link
 * between objects. It also checks that a file without a material list still reads.
 */
package org.daldador.model.reader.ase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;

class ASEReaderTest
{
	@Test
	void readsMeshesSubMaterialsAndTexCoords() throws IOException
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = "ase";
		settings.modelName = "box.ase";
		// A MediaManager lets the reader record the model folder among the texture paths.
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);

		assertEquals("box.ase", model.name);
		assertTrue(model.medias.texturePaths.contains("ase"));

		// Sub-materials are stored before their parent material.
		assertEquals(4, model.materials.size());
		// Four in all: Brick and Stone, then their parent Multi Mat, then Plain.
		Material brick = model.materials.get(0);
		assertEquals("Brick", brick.name);
		assertEquals(1f, brick.diffuse.getR());
		assertEquals(0.25f, brick.transparency);
		Map diffuse = brick.maps.get(MapType.DIFFUSE);
		assertEquals("brick.tga", diffuse.mapName);
		assertEquals(0.8f, diffuse.amount);
		assertEquals(2f, diffuse.uTile);
		assertEquals(0.5f, diffuse.uOffset);
		Material stone = model.materials.get(1);
		assertEquals("Stone", stone.name);
		assertEquals(1f, stone.diffuse.getB());
		// A normal map's name gets #DOT3# appended to the file name.
		assertEquals("stone_n.tga#DOT3#", stone.maps.get(MapType.NORMAL).mapName);
		Material multi = model.materials.get(2);
		assertEquals("Multi Mat", multi.name);
		assertEquals(0.1f, multi.ambient.getR());
		assertEquals(0.9f, multi.specular.getG());
		assertEquals(64f, multi.shininess);
		assertEquals("Plain", model.materials.get(3).name);

		// One mesh per GEOMOBJECT; "Lid" names "Box Part" as its parent.
		assertEquals(1, model.meshes.size());
		Mesh box = model.meshes.get(0);
		assertEquals("Box Part", box.name);
		assertEquals(4, box.vertices.length);
		assertEquals(4, box.texCoords.length);
		// Positions become (x, z, -y).
		assertTrue(Arrays.asList(box.vertices).contains(new Vector3f(0, 3, -2)));
		assertEquals(1, box.faces.length);
		// MTLID 0 of MATERIAL_REF 0 is sub-material "Brick"; MTLID 1 goes to a sub-mesh with "Stone".
		assertEquals(0, box.materialId);
		assertEquals(2, box.childs.size());
		Mesh sub = box.childs.get(0);
		assertEquals(Mesh.MeshType.SUB_MESH, sub.type);
		assertSame(box.vertices, sub.vertices);
		assertEquals(1, sub.faces.length);
		assertEquals(1, sub.materialId);
		// The sample's texture vertices are the file's x y of their position.
		for(Mesh mesh : new Mesh[] { box, sub })
			for(Face face : mesh.faces)
				for(int k = 0; k < 3; k++)
				{
					Vector3f v = mesh.vertices[face.vertexId[k]];
					// With positions stored as (x, z, -y), the file's y is -z, so each expected
					// coordinate is (x, -z).
					assertEquals(new Vector2f(v.getX(), -v.getZ()), mesh.texCoords[face.texCoordsId[k]]);
				}

		// MATERIAL_REF 1 has no sub-material 0, so the lid falls back to material "Plain".
		Mesh lid = box.childs.get(1);
		assertEquals("Lid", lid.name);
		assertEquals(Mesh.MeshType.MESH, lid.type);
		assertEquals(3, lid.vertices.length);
		// The lid has no texture vertices, so both the array and each face's texCoordsId are null.
		assertNull(lid.texCoords);
		assertEquals(1, lid.faces.length);
		assertNull(lid.faces[0].texCoordsId);
		// Index 3 is Plain in the material list above.
		assertEquals(3, lid.materialId);
	}

	@Test
	void readsObjectsOfAFileWithoutMaterialList() throws IOException
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = "ase";
		settings.modelName = "nomat.ase";
		// No MediaManager is given here, and a file with no material list reads anyway.
		Model model = new Model(null);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);

		assertEquals(1, model.meshes.size());
		assertEquals("Tri", model.meshes.get(0).name);
		assertEquals(1, model.meshes.get(0).faces.length);
	}
}
