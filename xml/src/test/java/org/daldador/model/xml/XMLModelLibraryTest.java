/*
 * Checks that XMLModelLibrary.read turns a model library XML into named entries, each holding a
 * ModelReaderSettings, kept in document order. The settings tests compare a read entry with a
 * fresh ModelReaderSettings that has only the expected fields set, so every other field must keep
 * its default. search finds an entry by its exact name, and load builds a Model from the entry.
 */
package org.daldador.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.daldador.io.Stream;
import org.daldador.model.Model;
import org.daldador.model.light.Lighting.LightingMode;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.daldador.model.visibility.ModelVisibility.OctreeMode;
import org.junit.jupiter.api.Test;

/**
 * A model library XML read through XMLModelLibrary.read, its model loaded with XMLModel.load.
 */
class XMLModelLibraryTest
{
	/**
	 * The crate entry is expected to carry this same folder as its modelFolder.
	 */
	static final String DIR = "org/daldador/xml";
	
	@Test
	void readsTwoModelsWithTheirSettings() throws Exception
	{
		XMLModelLibrary library = XMLModelLibrary.read(new Stream(DIR, "town.model.xml"));
		
		// Entries keep document order: index 0 is crate, index 1 is knight.
		assertEquals(2, library.models.size());
		
		ModelReaderSettings crate = new ModelReaderSettings();
		crate.modelFolder = DIR;
		crate.modelName = "crate.obj";
		crate.lighting = LightingMode.PER_FACE;
		assertEquals("crate", library.models.get(0).name);
		// assertEquals goes through ModelReaderSettings.equals, so any field the reader sets
		// beyond these fails the check.
		assertEquals(crate, library.models.get(0).settings);
		
		ModelReaderSettings knight = new ModelReaderSettings();
		knight.modelFolder = "models/knight";
		knight.modelName = "knight.md3";
		knight.weaponFolder = "models/sword";
		knight.weaponName = "sword.md3";
		knight.animated = true;
		knight.animationFolder = "anims";
		knight.animationName = "walk.anim";
		// The extra animation names keep the order in which the XML lists them.
		knight.animationExtraNames = new String[]{"run.anim", "jump.anim"};
		knight.textureFolder = "textures";
		knight.textureName = "knight.tga";
		knight.character = true;
		knight.skinName = "red";
		knight.qualityName = "high";
		knight.height = 1.8f;
		knight.scale = 0.5f;
		knight.lighting = LightingMode.PER_VERTEX;
		knight.debug = true;
		knight.spacePartitioning = OctreeMode.OCTREE_HIERARCHY;
		knight.octreeMaxSubdivisions = 4;
		knight.octreeMaxVertices = 300;
		// No name attribute: the model is named after its modelName.
		assertEquals("knight.md3", library.models.get(1).name);
		assertEquals(knight, library.models.get(1).settings);
		
		// The lookup matches the whole name exactly and returns the stored entry itself, not a
		// copy. "knight" has no extension, so it matches nothing and gives null.
		assertSame(library.models.get(1), library.search("knight.md3"));
		assertNull(library.search("knight"));
	}
	
	@Test
	void loadsTheModelUnderItsLibraryName() throws Exception
	{
		XMLModelLibrary library = XMLModelLibrary.read(new Stream(DIR, "town.model.xml"));
		MediaManager medias = new MediaManager();
		
		// search would return null on a miss, so this line assumes a "crate" entry exists.
		Model model = library.search("crate").load(medias);
		
		// The model takes its name from the library entry and keeps the MediaManager passed to
		// load.
		assertEquals("crate", model.name);
		assertSame(medias, model.medias);
		assertTrue(model.meshes.size() > 0);
	}
	
	@Test
	void skipsMalformedValuesOneByOne() throws Exception
	{
		XMLModelLibrary library = XMLModelLibrary.read(new Stream(DIR, "bad.model.xml"));
		
		// Only model elements are entries; <texture> is ignored.
		assertEquals(1, library.models.size());
		// The lookup uses the entry's name attribute, not its modelName.
		ModelReaderSettings barrel = library.search("barrel").settings;
		
		ModelReaderSettings expected = new ModelReaderSettings();
		expected.modelName = "barrel.obj";
		// height, lighting, spacePartitioning and octreeMaxVertices are malformed and keep their
		// defaults; the elements after each are still read.
		expected.scale = 2.5f;
		expected.octreeMaxSubdivisions = 3;
		assertEquals(expected, barrel);
	}
}
