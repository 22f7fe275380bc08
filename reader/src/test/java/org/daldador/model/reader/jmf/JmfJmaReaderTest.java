/*
 * Tests the JMF and JMA readers by serializing a small sample model with ObjectOutputStream,
 * either straight into a .jmf file or as an entry of a .jma zip, and reading it back through the
 * model reader plugins. assertSample checks the mesh, the material, the animation state of the
 * model and of its link, and that the result serializes again. The last two tests expect a
 * ModelReaderException in two cases: a serialized javax.management class inside the model graph,
 * and a zip with no Model.jmf entry.
 */
package org.daldador.model.reader.jmf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JMF (a serialized Model) and JMA (a zip holding it as Model.jmf). */
class JmfJmaReaderTest
{
	@TempDir
	Path dir;

	/** One textured triangle, a material, an animation over frames 2..4, and a link with its own animation. */
	private static Model sample()
	{
		Model model = new Model(null);
		Mesh mesh = new Mesh();
		mesh.vertices = new Vector3f[] {new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0)};
		mesh.texCoords = new Vector2f[] {new Vector2f(0, 0), new Vector2f(1, 0), new Vector2f(0, 1)};
		mesh.faces = new Face[] {new Face()};
		mesh.faces[0].vertexId = new int[] {0, 1, 2};
		// The texture indices share the vertex index array; the model read back is checked only by
		// its vertexId.
		mesh.faces[0].texCoordsId = mesh.faces[0].vertexId;
		mesh.materialId = 0;
		model.meshes.add(mesh);
		Material material = new Material();
		material.name = "steel";
		Map map = new Map();
		map.type = Map.MapType.DIFFUSE;
		map.mapName = "steel.png";
		material.maps.put(map);
		model.materials.add(material);
		// The start frames 2 and 5 differ, so the animState checks can tell the model's seek from
		// its link's.
		model.animations.add(animation("walk", 2, 4));
		Model link = new Model(null);
		link.animations.add(animation("wave", 5, 7));
		model.links.add(link);
		return model;
	}

	private static Animation animation(String name, int start, int end)
	{
		Animation animation = new Animation();
		animation.name = name;
		animation.type = Animation.AnimationType.KeyFrame;
		animation.start = start;
		animation.end = end;
		animation.fps = 10;
		return animation;
	}

	private static void write(Object object, OutputStream out) throws IOException
	{
		// The stream is only flushed, not closed: closing an ObjectOutputStream closes the stream
		// beneath it, which in writeJma would close the zip before closeEntry.
		ObjectOutputStream writer = new ObjectOutputStream(out);
		writer.writeObject(object);
		writer.flush();
	}

	private Path writeJmf(Object object) throws IOException
	{
		Path file = dir.resolve("sample.jmf");
		try(OutputStream out = Files.newOutputStream(file))
		{
			write(object, out);
		}
		return file;
	}

	private Path writeJma(String entryName, Object object) throws IOException
	{
		Path file = dir.resolve("sample.jma");
		try(ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file)))
		{
			// A texture entry goes first, so the reader has to find the model entry by its name
			// and can't just take the first entry.
			zip.putNextEntry(new ZipEntry("steel.png"));
			zip.write(new byte[] {1, 2, 3});
			// An entryName other than Model.jmf lets refusesZipWithoutModelEntry build a zip that
			// has no model entry.
			zip.putNextEntry(new ZipEntry(entryName));
			write(object, zip);
			zip.closeEntry();
		}
		return file;
	}

	private Model read(Model model, Path file) throws IOException
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = dir.toString();
		// Only the file name differs between the JMF and JMA tests; both go through the same
		// plugin registry.
		settings.modelName = file.getFileName().toString();
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		return model;
	}

	private static void assertSample(Model model) throws IOException
	{
		assertEquals(1, model.meshes.size());
		Mesh mesh = model.meshes.get(0);
		// sample() is called again to build fresh expected arrays, compared element by element.
		assertArrayEquals(sample().meshes.get(0).vertices, mesh.vertices);
		assertArrayEquals(sample().meshes.get(0).texCoords, mesh.texCoords);
		assertArrayEquals(new int[] {0, 1, 2}, mesh.faces[0].vertexId);
		assertEquals(0, mesh.materialId);
		assertEquals("steel", model.materials.get(0).name);
		assertEquals("steel.png", model.materials.get(0).maps.get(Map.MapType.DIFFUSE).mapName);
		// the first animation is selected and seeked to its start, on the model and on its link
		assertEquals(0, model.animState.getCurrentAnim());
		assertEquals(2, model.animState.getCurrent());
		Model link = model.links.get(0);
		assertEquals(0, link.animState.getCurrentAnim());
		assertEquals(5, link.animState.getCurrent());
		// the model read back serializes again
		write(model, OutputStream.nullOutputStream());
	}

	@Test
	void readsSerializedModel() throws IOException
	{
		Model model = read(new Model(null), writeJmf(sample()));

		assertSample(model);
		// Compare with the JMA test, where the media manager passed in is the one the model keeps.
		assertNull(model.medias);
	}

	@Test
	void readsZippedModelAndAddsTheZipAsTextureFolder() throws IOException
	{
		Path file = writeJma("Model.jmf", sample());
		MediaManager medias = new MediaManager();

		Model model = read(new Model(medias), file);

		assertSample(model);
		assertSame(medias, model.medias);
		// The zip is added after the model folder as a jar: URL, where !/ points at the root of
		// the zip.
		assertEquals(List.of(dir.toString(), "jar:" + file.toFile().toURI().toURL() + "!/"), medias.texturePaths);
	}

	@Test
	void refusesClassesOutsideTheLibraryAndJava() throws Exception
	{
		Model model = sample();
		// The raw cast lets an object that is not a Model into the links list, so it is serialized
		// inside the model graph.
		@SuppressWarnings({"rawtypes", "unchecked"})
		List<Object> links = (List)model.links;
		links.add(new ObjectName("gadget:type=Outside"));

		// ObjectName is a serializable JDK class, yet the reader is expected to reject it and name
		// it in the message.
		ModelReaderException e = assertThrows(ModelReaderException.class, () -> read(new Model(null), writeJmf(model)));
		assertTrue(e.getMessage().contains("javax.management.ObjectName"), e.getMessage());
	}

	@Test
	void refusesZipWithoutModelEntry() throws IOException
	{
		// The zip still holds a serialized model, only under another entry name.
		Path file = writeJma("Other.jmf", sample());

		ModelReaderException e = assertThrows(ModelReaderException.class, () -> read(new Model(null), file));
		assertEquals("Model entry can't be found", e.getMessage());
	}
}
