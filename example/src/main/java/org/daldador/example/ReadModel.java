/*
 * Reads one model file named on the command line and prints a summary of it. main splits the path
 * into the folder and file name that ModelReaderSettings needs, asks the shared reader list
 * whether any reader supports the file, and lets it fill a Model. It then prints the counts, the
 * mesh tree, the materials with their maps, the animations and the bounds. A failed read ends the
 * process with status 1, and a wrong argument count ends it with status 2.
 */
package org.daldador.example;

import java.io.File;
import java.io.IOException;

import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.light.Lighting;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.daldador.visibility.BoundingBox;

/**
 * Reads the model file given on the command line through ModelEngine.MODELREADER_PLUGINS and
 * prints what was read.
 */
public final class ReadModel
{
	public static void main(String[] args)
	{
		if(args.length != 1)
		{
			System.err.println("Usage: ReadModel <model file>");
			System.exit(2);
		}
		File file = new File(args[0]);
		ModelReaderSettings settings = new ModelReaderSettings();
		// getAbsoluteFile comes first, so a bare name such as crate.obj still yields its folder
		// instead of a null parent.
		settings.modelFolder = file.getAbsoluteFile().getParent();
		settings.modelName = file.getName();
		settings.lighting = Lighting.LightingMode.PER_VERTEX;
		settings.height = 1.0f;
		settings.scale = 1.0f;

		Model model = new Model(new MediaManager());
		try
		{
			// This ModelReaderException is caught by the handler below, along with the reader's
			// own IOException and RuntimeException failures.
			if(!ModelEngine.MODELREADER_PLUGINS.isSupported(settings))
				throw new ModelReaderException("Unsupported format: " + file.getName());
			ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		}
		catch(IOException | RuntimeException e)
		{
			// An exception without a message, such as an EOFException from a cut file, is printed
			// as itself so its class name still shows.
			System.err.println("Cannot read " + args[0] + ": " + (e.getMessage() == null ? e : e.getMessage()));
			System.exit(1);
		}

		System.out.println("Model " + model.name + ": " + model.meshCount() + " meshes, " + model.verticeCount() + " vertices, " + model.faceCount() + " faces");
		for(Mesh mesh : model.meshes)
			printMesh(mesh, "  ");
		for(Material material : model.materials)
		{
			System.out.println("  material " + material.name);
			for(Map map : material.maps)
				System.out.println("    " + map.type + " map " + map.mapName);
		}
		for(Animation animation : model.animations)
			System.out.println("  animation " + animation.name + ": frames " + animation.start + " to " + animation.end + " at " + animation.fps + " fps");
		BoundingBox bounds = (BoundingBox) model.getBoundingVolume(0x10);
		if(bounds != null)
			System.out.println("  bounds " + bounds.getMin() + " to " + bounds.getMax());
	}

	/**
	 * Arrays that a reader leaves null count as 0, and each level of childs is indented two more
	 * spaces.
	 */
	private static void printMesh(Mesh mesh, String indent)
	{
		System.out.println(indent + "mesh " + mesh + " (" + mesh.type + "): "
			+ (mesh.vertices == null ? 0 : mesh.vertices.length) + " vertices, "
			+ (mesh.faces == null ? 0 : mesh.faces.length) + " faces, material " + mesh.materialId);
		for(Mesh child : mesh.childs)
			printMesh(child, indent + "  ");
	}
}
