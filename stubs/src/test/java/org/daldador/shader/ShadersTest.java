package org.daldador.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.daldador.model.Model;
import org.daldador.model.ressources.MediaManager;
import org.daldador.model.util.ShaderUtil;
import org.daldador.shader.ShaderConfig.ShaderSettings;
import org.daldador.stubs.StubGLRenderer;
import org.daldador.stubs.StubShader;
import org.daldador.stubs.StubShaderList;
import org.junit.jupiter.api.Test;

/** P13 shaders through the renderer stand-in: ShaderConfig, ShaderLibrary, ShaderList, ShaderUtil. */
class ShadersTest
{
	private static StubShaderList loaded(StubGLRenderer gl, ShaderLibrary... shaders)
	{
		StubShaderList list = new StubShaderList();
		for(ShaderLibrary shader : shaders)
			assertTrue(list.loadShader(gl, new StubShader(shader)));
		return list;
	}

	@Test
	void bestConfigIsTheHighestLevelWhoseShadersAreAllLoaded()
	{
		StubGLRenderer gl = new StubGLRenderer();
		StubShaderList list = loaded(gl, ShaderLibrary.perpixellight, ShaderLibrary.texturemapping, ShaderLibrary.multitexturemapping,
			ShaderLibrary.opacitymapping, ShaderLibrary.spheremapreflection, ShaderLibrary.spheremaprefraction,
			ShaderLibrary.normalmapping);

		ShaderConfig best = ShaderConfig.getBestConfigSupported(list);
		assertEquals(ShaderSettings.MEDIUM, ShaderConfig.toSettings(best));
		assertEquals(ShaderConfig.fromSettings(ShaderSettings.MEDIUM), best);
		assertFalse(ShaderConfig.fromSettings(ShaderSettings.HIGH).isSupported(list));

		list.loadShader(gl, new StubShader(ShaderLibrary.parallaxmapping));
		ShaderConfig high = ShaderConfig.getBestConfigSupported(list);
		assertEquals(ShaderSettings.HIGH, ShaderConfig.toSettings(high));
		assertTrue(high.contains(ShaderLibrary.parallaxmapping));
		assertTrue(ShaderLibrary.valueOf(high.heightMapping).needTangentSpace());
		assertFalse(ShaderLibrary.valueOf(high.lightModel).needTangentSpace());

		assertEquals(ShaderSettings.DEBUG, ShaderConfig.toSettings(ShaderConfig.getBestConfigSupported(loaded(gl, ShaderLibrary.normal))));
		assertNull(ShaderConfig.getBestConfigSupported(loaded(gl, ShaderLibrary.toonshading)));
		for(ShaderSettings settings : ShaderSettings.values())
			assertEquals(settings, ShaderConfig.toSettings(ShaderConfig.fromSettings(settings)));
		high.lightModel = ShaderLibrary.toonshading.toString();
		assertNull(ShaderConfig.toSettings(high));
	}

	@Test
	void shaderListLoadsEachNameOnceAndUnloadsAll()
	{
		StubGLRenderer gl = new StubGLRenderer();
		gl.unsupported.add("reliefmapping");
		StubShaderList list = new StubShaderList();
		StubShader first = new StubShader(ShaderLibrary.texturemapping);

		assertTrue(list.loadShader(gl, first));
		assertTrue(list.loadShader(gl, new StubShader(ShaderLibrary.texturemapping)));
		assertSame(first, list.get("texturemapping"));
		assertFalse(list.loadShader(gl, new StubShader(ShaderLibrary.reliefmapping)));
		assertFalse(list.containsKey("reliefmapping"));
		assertEquals(List.of("texturemapping"), gl.loaded);

		list.unloadAll(gl);
		assertEquals(List.of("texturemapping"), gl.unloaded);
		assertFalse(first.isLoaded());
		assertTrue(list.isEmpty());
		assertTrue(list.loadShader(gl, first));
		assertEquals(2, gl.loaded.size());
	}

	@Test
	void shaderUtilUnloadsTheShadersOfAModel()
	{
		StubGLRenderer gl = new StubGLRenderer();
		Model model = new Model(new MediaManager());
		model.medias.shaders = loaded(gl, ShaderLibrary.normal, ShaderLibrary.pervertexlight);
		model.shaderConfig = ShaderConfig.fromSettings(ShaderSettings.DEBUG);
		model.setUseShaders(true);

		ShaderUtil.unloadAll(gl, model);

		assertFalse(model.isUseShaders());
		assertNull(model.shaderConfig);
		assertNull(model.medias.shaders);
		assertEquals(2, gl.unloaded.size());
		assertTrue(gl.unloaded.containsAll(List.of("normal", "pervertexlight")));
	}
}
