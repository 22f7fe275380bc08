/*
 * Checks that a reader class added to the plug-in list reads the files it supports, and that a
 * read through the shared list then applies the settings' lighting and octree split.
 */
package org.daldador.model.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.light.Lighting;
import org.daldador.model.visibility.ModelVisibility;
import org.junit.jupiter.api.Test;

/** The plug-in list, and the post-processing every reader ends with. */
class ModelReaderPluginsTest
{
	/** A custom reader, added by class. */
	public static class NamedReader implements ModelReader
	{
		public boolean isSupported(ModelReaderSettings settings)
		{
			// Support is decided only by the name ending, so any name ending in .named matches.
			return settings.modelName.endsWith(".named");
		}

		public void read(Model model, ModelReaderSettings settings)
		{
			model.name = "read by NamedReader";
		}
	}

	/** Cannot be built by the plug-in list (no public no-argument constructor), so it is skipped. */
	public static class UnbuildableReader extends NamedReader
	{
		public UnbuildableReader(String unused)
		{
		}
	}

	@Test
	void aCustomReaderAddedByClassReadsWhatItSupports() throws IOException
	{
		ModelReaderPlugins plugins = ModelReaderPlugins.createDefault();
		// The class without a usable constructor is added first, yet the read below still reaches
		// NamedReader, so adding it neither fails nor stops the class added after it.
		plugins.add(UnbuildableReader.class);
		plugins.add(NamedReader.class);
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelName = "thing.named";

		assertTrue(plugins.isSupported(settings));
		Model model = new Model(null);
		plugins.read(model, settings);
		assertEquals("read by NamedReader", model.name);
	}

	@Test
	void aReadEndsWithTheSettingsLightingAndPartitioning() throws IOException
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = "obj";
		settings.modelName = "box.obj";
		settings.lighting = Lighting.LightingMode.PER_VERTEX;
		settings.spacePartitioning = ModelVisibility.OctreeMode.OCTREE_PARTITIONING;
		// Limits of 2 subdivisions and 1 vertex per cell force the box to be split.
		settings.octreeMaxSubdivisions = 2;
		settings.octreeMaxVertices = 1;
		Model model = new Model(null);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);

		// PER_VERTEX lighting turns on the model's use of light.
		assertTrue(model.isUseLight());
		// The faces are split into one mesh per octant, each with its normals.
		List<Mesh> all = new ArrayList<Mesh>();
		collect(model.meshes, all);
		// Split meshes are named after their source, with the cell index in brackets, such as
		// front[0].
		assertTrue(all.stream().anyMatch(mesh -> mesh.name != null && mesh.name.matches("front\\[\\d\\]")));
		for(Mesh mesh : all)
			if(mesh.faces != null && mesh.faces.length > 0)
				assertNotNull(mesh.normals, mesh.name);
	}

	/**
	 * Gathers every mesh depth first, each one before its childs.
	 */
	private static void collect(List<Mesh> meshes, List<Mesh> all)
	{
		for(Mesh mesh : meshes)
		{
			all.add(mesh);
			collect(mesh.childs, all);
		}
	}
}
