package org.daldador.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.daldador.io.Stream;
import org.daldador.texture.TextureParam;
import org.junit.jupiter.api.Test;

/**
 * A texture library XML read through XMLTextureLibrary.read.
 */
class XMLTextureLibraryTest
{
	/**
	 * Folder of the XML fixtures; the same value is used by the world tests.
	 */
	static final String DIR = "org/daldador/xml";
	
	@Test
	void readsNamesAndHexValues() throws Exception
	{
		// town.texture.xml holds a texture element, an other element and a second texture, in that
		// order.
		XMLTextureLibrary library = XMLTextureLibrary.read(new Stream(DIR, "town.texture.xml"));
		
		assertEquals("town", library.name);
		// Only texture elements are entries; <other> is ignored.
		assertEquals(2, library.textures.size());
		
		XMLTexture wall = library.textures.get(0);
		assertEquals("wall.jpg", wall.name);
		// The numbers in the file are written in hex and must come out as these ints.
		assertTrue(wall.textureParam.mipmap);
		assertEquals(0x2600, wall.textureParam.minFilter);
		assertEquals(0x2600, wall.textureParam.magFilter);
		assertEquals(0x812F, wall.textureParam.wrapS);
		// Not given: defaults
		assertEquals(0x2901, wall.textureParam.wrapT);
		assertEquals(0x0DE1, wall.textureParam.target);
		
		XMLTexture floor = library.textures.get(1);
		assertEquals("floor.png", floor.name);
		// The expected defaults come from a fresh TextureParam, so this test follows any change to
		// them.
		TextureParam defaults = new TextureParam();
		assertFalse(floor.textureParam.mipmap);
		assertEquals(defaults.minFilter, floor.textureParam.minFilter);
		assertEquals(defaults.magFilter, floor.textureParam.magFilter);
		assertEquals(defaults.wrapS, floor.textureParam.wrapS);
		assertEquals(defaults.wrapT, floor.textureParam.wrapT);
		assertEquals(defaults.target, floor.textureParam.target);
	}
	
	@Test
	void skipsMalformedValuesOneByOne() throws Exception
	{
		// Each bad value is skipped alone; the rest of the file is still read.
		XMLTextureLibrary library = XMLTextureLibrary.read(new Stream(DIR, "bad.texture.xml"));
		
		assertEquals("bad", library.name);
		assertEquals(2, library.textures.size());
		
		TextureParam grass = library.textures.get(0).textureParam;
		// " 2600" is not trimmed and "zz" is not hex: both keep their defaults.
		assertEquals(0x2601, grass.minFilter);
		assertEquals(0x2601, grass.magFilter);
		// The elements after them are still read.
		assertEquals(0x812F, grass.wrapS);
		assertFalse(grass.mipmap);
		// -1 differs from the default target of 0x0DE1 seen above, so it was read from the file.
		assertEquals(-1, grass.target);
		
		// A texture without a name is kept with an empty name.
		XMLTexture unnamed = library.textures.get(1);
		assertEquals("", unnamed.name);
		// 0x2600 differs from the default wrapT of 0x2901, so the unnamed texture's parameters
		// were still read.
		assertEquals(0x2600, unnamed.textureParam.wrapT);
	}
}
