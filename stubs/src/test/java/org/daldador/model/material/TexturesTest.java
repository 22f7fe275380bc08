package org.daldador.model.material;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import org.daldador.model.Model;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.ressources.MediaManager;
import org.daldador.shader.ShaderLibrary;
import org.daldador.stubs.StubGLRenderer;
import org.daldador.stubs.StubShader;
import org.daldador.stubs.StubShaderList;
import org.daldador.stubs.StubTextureLoader;
import org.daldador.texture.TextureID;
import org.daldador.texture.TextureParam;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P11 loading a model's textures through the texture-loader stand-in; MediaManager sharing and unloading. */
class TexturesTest
{
	@TempDir
	Path dir;

	private String png(String name, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < 16; i++)
			image.setRGB(i % 4, i / 4, rgb);
		File file = dir.resolve(name).toFile();
		assertTrue(ImageIO.write(image, "png", file));
		return name;
	}

	/** An uncompressed 24-bit 4 x 4 TGA, rows from the top, of one colour. */
	private String tga(String name, int r, int g, int b) throws IOException
	{
		byte[] bytes = new byte[18 + 16 * 3];
		bytes[2] = 2; // true colour
		bytes[12] = 4; // width
		bytes[14] = 4; // height
		bytes[16] = 24;
		bytes[17] = 0x20; // top-left origin
		for(int i = 18; i < bytes.length; i += 3)
		{
			bytes[i] = (byte) b;
			bytes[i + 1] = (byte) g;
			bytes[i + 2] = (byte) r;
		}
		Files.write(dir.resolve(name), bytes);
		return name;
	}

	private static Material material(Map... maps)
	{
		Material material = new Material();
		for(Map map : maps)
			material.maps.put(map);
		return material;
	}

	private static Map map(MapType type, String name)
	{
		Map map = new Map();
		map.type = type;
		map.mapName = name;
		return map;
	}

	private MediaManager medias(StubTextureLoader loader, TextureLibrary library)
	{
		MediaManager medias = new MediaManager();
		medias.texturePaths.add(dir.resolve("nowhere").toString());
		medias.texturePaths.add(dir.toString());
		medias.textures = new ModelTextureList(loader, library);
		return medias;
	}

	@Test
	void loadTexturesHandsEachImageOnceToTheLoader() throws IOException
	{
		png("wood.png", 0xFF0000);
		png("bump.png", 0x808080);
		tga("stone.tga", 10, 20, 30);
		Map wood = map(MapType.DIFFUSE, "wood.png"), bump = map(MapType.NORMAL, "bump.png" + ModelTextureList.DOT3_EXT);
		Map stone = map(MapType.DIFFUSE, "stone.tga"), missing = map(MapType.OPACITY, "missing.png");
		missing.mapAlpha = true;
		Map woodAgain = map(MapType.DIFFUSE, "wood.png");
		StubTextureLoader loader = new StubTextureLoader();
		Model model = new Model(medias(loader, null));
		model.materials.add(material(wood, bump));
		model.materials.add(material(stone, missing));
		Model link = new Model(model.medias);
		link.materials.add(material(woodAgain));
		model.links.add(link);

		model.medias.textures.loadTextures(model);

		assertEquals(3, loader.images.size());
		assertEquals(0xFFFF0000, loader.images.get(0)[0].getColor(0, 2, 2));
		assertEquals(0xFF7F7FFF, loader.images.get(1)[0].getColor(0, 2, 2)); // flat bump as a DOT3 normal map
		assertEquals(0xFF0A141E, loader.images.get(2)[0].getColor(0, 3, 3));

		assertEquals("wood.png", wood.map.getName());
		assertSame(wood.map, woodAgain.map);
		assertEquals("bump.png#DOT3#", bump.map.getName());
		assertEquals("stone.tga", stone.map.getName());
		assertNull(missing.map);
		assertFalse(missing.mapAlpha);
		assertEquals(Set.of("wood.png", "bump.png#DOT3#", "stone.tga"), model.medias.textures.keySet());

		Model nowhere = new Model(new MediaManager());
		nowhere.materials.add(material(map(MapType.DIFFUSE, "wood.png")));
		new ModelTextureList(loader).loadTextures(nowhere);
		assertEquals(3, loader.images.size());
	}

	@Test
	void cubeMapsLoadSixFacesOrNothing() throws IOException
	{
		for(String face : ModelTextureList.CUBEMAP_SUFFIXE)
		{
			png("sky" + face + ".png", 0x0000FF);
			if(!face.equals("_negz")) png("sea" + face + ".png", 0x00FF00);
		}
		Map sky = map(MapType.REFLECT, "sky.png" + ModelTextureList.CUBEMAP_EXT);
		Map sea = map(MapType.REFLECT, "sea.png" + ModelTextureList.CUBEMAP_EXT);
		StubTextureLoader loader = new StubTextureLoader();
		Model model = new Model(medias(loader, null));
		model.materials.add(material(sky));
		model.materials.add(material(sea));

		model.medias.textures.loadTextures(model);

		assertEquals(1, loader.images.size());
		assertEquals(6, loader.images.get(0).length);
		assertEquals("sky.png#CUBE#", sky.map.getName());
		assertNull(sea.map);
	}

	@Test
	void libraryParametersApplyToTheirTextureAndNewTexturesJoinTheLibrary() throws IOException
	{
		png("wood.png", 0xFF0000);
		png("leaf.png", 0x00FF00);
		TextureLibrary library = new TextureLibrary();
		TextureParam mipmapped = new TextureParam();
		mipmapped.mipmap = true;
		library.add("wood.png", mipmapped);
		StubTextureLoader loader = new StubTextureLoader();
		Model model = new Model(medias(loader, library));
		model.materials.add(material(map(MapType.DIFFUSE, "wood.png"), map(MapType.MULTI, "leaf.png")));

		model.medias.textures.loadTextures(model);

		assertTrue(loader.params.get(0).mipmap);
		assertFalse(loader.params.get(1).mipmap);
		assertFalse(loader.getDefaultTextureParam().mipmap);
		assertFalse(library.getTextureParam("leaf.png").mipmap);
		assertEquals(2, library.size());
	}

	@Test
	void linkingModelsSharesTheirResourcesAndUnloadAllReleasesThem()
	{
		StubTextureLoader loader = new StubTextureLoader();
		StubGLRenderer gl = new StubGLRenderer();
		MediaManager mine = new MediaManager(), theirs = new MediaManager();
		mine.texturePaths.add("a");
		theirs.texturePaths.add("a");
		theirs.texturePaths.add("b");
		mine.textures = new ModelTextureList(loader);
		theirs.textures = new ModelTextureList(loader);
		TextureID x = new TextureID("x"), y = new TextureID("y");
		mine.textures.put("x", x);
		theirs.textures.put("x", new TextureID("x"));
		theirs.textures.put("y", y);
		mine.shaders = new StubShaderList();
		theirs.shaders = new StubShaderList();
		mine.shaders.loadShader(gl, new StubShader(ShaderLibrary.normal));
		theirs.shaders.loadShader(gl, new StubShader(ShaderLibrary.normal));
		theirs.shaders.loadShader(gl, new StubShader(ShaderLibrary.texturemapping));

		Model root = new Model(mine), link = new Model(theirs);
		root.addLink(root, link);

		assertEquals(java.util.List.of("a", "b"), mine.texturePaths);
		assertSame(x, mine.textures.get("x"));
		assertSame(y, mine.textures.get("y"));
		assertEquals(Set.of("normal", "texturemapping"), mine.shaders.keySet());
		assertFalse(mine.shareRessources(theirs));

		mine.unloadAll(gl);
		assertEquals(Set.of(x, y), Set.copyOf(loader.unloaded));
		assertTrue(mine.textures.isEmpty());
		assertEquals(Set.of("normal", "texturemapping"), Set.copyOf(gl.unloaded));
		assertTrue(mine.shaders.isEmpty());
	}
}
