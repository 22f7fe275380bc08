/*
 * Checks the OBJ reader on the files of the classpath folder obj, mostly through
 * ModelEngine.MODELREADER_PLUGINS and once through one OBJReader reused for two reads. settings
 * builds the minimal ModelReaderSettings, and mesh finds a mesh by name. The tests cover groups,
 * faces, texture indices, MTL materials, reuse of textured material copies, the case of the
 * extension, and what happens with an unsupported extension.
 */
package org.daldador.model.reader.obj;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.reader.UnifiedReader;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;

class OBJReaderTest
{
	/**
	 * Points the reader at the classpath folder obj; no animation or character fields are set.
	 */
	private static ModelReaderSettings settings(String name)
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = "obj";
		settings.modelName = name;
		return settings;
	}

	/**
	 * Finds a mesh by name, so box.obj's checks do not rely on mesh order; it throws
	 * AssertionError when no name matches.
	 */
	private static Mesh mesh(Model model, String name)
	{
		for(Mesh mesh : model.meshes)
			if(name.equals(mesh.name)) return mesh;
		throw new AssertionError("no mesh " + name);
	}

	@Test
	void readsGroupsFacesTexCoordsAndMtlMaterials() throws IOException
	{
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("box.obj"));

		assertEquals("box.obj", model.name);
		// The model folder is registered as a texture path, so the map names below are bare file
		// names.
		assertTrue(model.medias.texturePaths.contains("obj"));
		assertEquals(2, model.meshes.size());

		// The quad of "front" is split into two triangles; only its four vertices are kept, and
		// each corner's vt (written equal to its x y) follows it.
		Mesh front = mesh(model, "front");
		// Four vertices rather than six: the two triangles of the split quad share the corners on
		// their diagonal.
		assertEquals(4, front.vertices.length);
		assertEquals(4, front.texCoords.length);
		assertEquals(2, front.faces.length);
		assertEquals(0, front.materialId);
		assertTrue(front.childs.isEmpty());
		// For each corner of each face, the texture coordinate found through texCoordsId must
		// equal the x and y of the vertex found through vertexId.
		for(Face face : front.faces)
			for(int k = 0; k < 3; k++)
			{
				Vector3f v = front.vertices[face.vertexId[k]];
				assertEquals(new Vector2f(v.getX(), v.getY()), front.texCoords[face.texCoordsId[k]]);
			}

		// "side" has faces of two materials: the second one's faces go to a sub-mesh sharing the
		// parent's arrays.
		Mesh side = mesh(model, "side");
		// side is read with no texture coordinates at all, so both the array and the face's index
		// array are null.
		assertEquals(5, side.vertices.length);
		assertNull(side.texCoords);
		assertEquals(1, side.faces.length);
		assertNull(side.faces[0].texCoordsId);
		// The parent keeps the face of material 1. The face of material 0 moves to the sub-mesh,
		// which indexes the same vertex array, so corner 1 of each face is checked through that
		// shared array.
		assertEquals(1, side.materialId);
		assertEquals(new Vector3f(1, 0, 1), side.vertices[side.faces[0].vertexId[1]]);
		assertEquals(1, side.childs.size());
		Mesh sub = side.childs.get(0);
		assertEquals(Mesh.MeshType.SUB_MESH, sub.type);
		assertSame(side.vertices, sub.vertices);
		assertEquals(1, sub.faces.length);
		assertEquals(0, sub.materialId);
		assertEquals(new Vector3f(0, 0, 1), sub.vertices[sub.faces[0].vertexId[1]]);

		assertEquals(2, model.materials.size());
		Material red = model.materials.get(0);
		assertEquals("red", red.name);
		assertEquals(0.1f, red.ambient.getR());
		assertEquals(1f, red.diffuse.getR());
		assertEquals(0f, red.diffuse.getB());
		assertEquals(0.5f, red.specular.getG());
		assertEquals(32f, red.shininess);
		// "d 0.25" is read as opacity.
		assertEquals(0.75f, red.transparency);
		assertEquals("brick.png", red.maps.get(MapType.DIFFUSE).mapName);
		// The bump map becomes the NORMAL map, with #DOT3# after its file name.
		assertEquals("brick_bump.png#DOT3#", red.maps.get(MapType.NORMAL).mapName);
		Material blue = model.materials.get(1);
		assertEquals("blue", blue.name);
		assertEquals(1f, blue.diffuse.getB());
		assertNull(blue.maps.get(MapType.DIFFUSE));
		// blue has no diffuse map; its detail texture becomes a MULTI map.
		assertEquals("detail.png", blue.maps.get(MapType.MULTI).mapName);
	}

	@Test
	void eachMaterialKeepsTheSpecularWrittenBeforeItsIllumLine() throws IOException
	{
		Model model = new Model(null);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("two.obj"));

		// Specular is kept per material; the second material's value does not overwrite the first
		// one's.
		assertEquals(0.5f, model.materials.get(0).specular.getR());
		assertEquals(0.25f, model.materials.get(1).specular.getR());
	}

	@Test
	void sameUsemapTwiceReusesTheEqualTexturedCopy() throws IOException
	{
		Model model = new Model(null);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("two.obj"));

		// shiny, dull, and one copy of shiny with wood.png for both faces
		assertEquals(3, model.materials.size());
		// The usemap adds a third material, a copy of shiny with wood.png as its diffuse map. The
		// second equal usemap reuses that copy, so mesh 0 points at index 2 and needs no sub-mesh.
		assertEquals("wood.png", model.materials.get(2).maps.get(MapType.DIFFUSE).mapName);
		assertEquals(2, model.meshes.get(0).materialId);
		assertTrue(model.meshes.get(0).childs.isEmpty());
	}

	@Test
	void missingMtllibLeavesFacesWithoutMaterial() throws IOException
	{
		// The extension is matched whatever its case.
		Model model = new Model(null);
		// The file has an upper-case .OBJ extension and no material library.
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("nomtl.OBJ"));

		assertTrue(model.materials.isEmpty());
		assertEquals(1, model.meshes.size());
		Mesh mesh = model.meshes.get(0);
		assertEquals("nomtl", mesh.name);
		assertEquals(3, mesh.vertices.length);
		assertEquals(1, mesh.faces.length);
		// With no material, the face's mesh keeps materialId -1.
		assertEquals(-1, mesh.materialId);
	}

	@Test
	void sameReaderReadsASecondFileWithoutTheGroupsOfTheFirst() throws IOException
	{
		// One reader reads two files in turn; the second model must hold only its own mesh, so no
		// group state from box.obj may carry over.
		OBJReader reader = new OBJReader();
		reader.read(new Model(null), settings("box.obj"));
		Model model = new Model(null);
		reader.read(model, settings("nomtl.OBJ"));

		assertEquals(1, model.meshes.size());
		assertEquals("nomtl", model.meshes.get(0).name);
	}

	@Test
	void unsupportedExtension()
	{
		ModelReaderSettings settings = settings("box.xyz");
		Model model = new Model(null);

		// The plugin list skips a file no reader supports and leaves the model untouched ...
		assertFalse(ModelEngine.MODELREADER_PLUGINS.isSupported(settings));
		assertDoesNotThrow(() -> ModelEngine.MODELREADER_PLUGINS.read(model, settings));
		assertNull(model.name);
		assertTrue(model.meshes.isEmpty());
		// ... while UnifiedReader itself refuses it.
		assertThrows(ModelReaderException.class, () -> new UnifiedReader().read(model, settings));
	}
}
