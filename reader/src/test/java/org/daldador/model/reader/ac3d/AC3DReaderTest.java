/*
 * Reads the AC3D samples through the shared reader list and checks the object tree, the fanning of
 * polygons into triangles, the texture coordinates and the loc and rot transforms. It also checks
 * the materials, including the extra textured copy, and that a file without the AC3D header is
 * rejected.
 */
package org.daldador.model.reader.ac3d;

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
import org.daldador.model.animation.Transform;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.junit.jupiter.api.Test;

class AC3DReaderTest
{
	private static ModelReaderSettings settings(String name)
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = "ac3d";
		settings.modelName = name;
		return settings;
	}

	/** Each ref of the sample has the u v of its vertex's x y. */
	private static void assertTexCoordsFollowVertices(Mesh mesh)
	{
		for(Face face : mesh.faces)
			for(int k = 0; k < 3; k++)
			{
				Vector3f v = mesh.vertices[face.vertexId[k]];
				assertEquals(new Vector2f(v.getX(), v.getY()), mesh.texCoords[face.texCoordsId[k]]);
			}
	}

	@Test
	void readsObjectTreeMaterialsTextureAndTransforms() throws IOException
	{
		Model model = new Model(null);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("scene.ac"));

		assertEquals("scene.ac", model.name);
		assertEquals(1, model.meshes.size());
		Mesh world = model.meshes.get(0);
		assertEquals("world", world.name);
		// The top object has no surfaces, so its faces stay null rather than empty.
		assertNull(world.faces);
		assertEquals(2, world.childs.size());
		Mesh quad = world.childs.get(0);
		Mesh holder = world.childs.get(1);
		assertEquals("quad", quad.name);
		assertEquals("holder", holder.name);
		assertEquals(1, holder.childs.size());
		Mesh tri = holder.childs.get(0);
		assertEquals("tri", tri.name);

		// The quad is fanned into two triangles with one texture coordinate per ref.
		assertEquals(4, quad.vertices.length);
		assertEquals(4, quad.texCoords.length);
		assertEquals(2, quad.faces.length);
		assertTexCoordsFollowVertices(quad);
		// "loc" and "rot" give the object one static frame.
		assertEquals(1, quad.frames.size());
		Transform quadTransform = quad.frames.get(0);
		assertEquals(new Vector3f(1, 2, 3), quadTransform.getPosition());
		// Only loc was given for the quad and only rot for the holder, so each frame sets just
		// that part.
		assertFalse(quadTransform.hasQuaternion());
		Transform holderTransform = holder.frames.get(0);
		assertFalse(holderTransform.hasPosition());
		assertTrue(holderTransform.hasQuaternion());
		// A quarter turn about Z.
		assertEquals(Math.sqrt(0.5), Math.abs(holderTransform.getQuaternion().getZ()), 1e-5);
		assertEquals(Math.sqrt(0.5), Math.abs(holderTransform.getQuaternion().getW()), 1e-5);

		// Surfaces of another material go into a sub-mesh sharing the object's arrays.
		assertEquals(3, tri.vertices.length);
		assertEquals(1, tri.faces.length);
		// The tri keeps material 1, the one met first, and the surface with material 0 moves to
		// the child.
		assertEquals(1, tri.materialId);
		assertTexCoordsFollowVertices(tri);
		assertEquals(1, tri.childs.size());
		Mesh sub = tri.childs.get(0);
		assertEquals(Mesh.MeshType.SUB_MESH, sub.type);
		assertSame(tri.vertices, sub.vertices);
		assertSame(tri.texCoords, sub.texCoords);
		assertEquals(0, sub.materialId);
		assertTexCoordsFollowVertices(sub);

		// Two materials come from the file, and the third is the textured copy.
		assertEquals(3, model.materials.size());
		Material red = model.materials.get(0);
		assertEquals("red", red.name);
		assertEquals(1f, red.diffuse.getR());
		assertEquals(0.2f, red.ambient.getG());
		assertEquals(0.5f, red.specular.getB());
		assertEquals(64f, red.shininess);
		assertEquals(0.25f, red.transparency);
		assertEquals("green", model.materials.get(1).name);
		assertEquals(1f, model.materials.get(1).diffuse.getG());
		// The textured object gets a copy of its material with the texture as diffuse map.
		assertEquals(2, quad.materialId);
		Material textured = model.materials.get(2);
		// The copy takes its source's name with a numbered suffix and keeps its colours, while the
		// source red gains no map.
		assertEquals("red (1)", textured.name);
		assertEquals(1f, textured.diffuse.getR());
		assertNull(red.maps.get(MapType.DIFFUSE));
		Map map = textured.maps.get(MapType.DIFFUSE);
		assertEquals("wood.png", map.mapName);
		// The two tile values differ, 2 for u and 3 for v, so a swap of u and v would show here.
		assertEquals(2f, map.uTile);
		assertEquals(3f, map.vTile);
	}

	@Test
	void rejectsFileWithoutAc3dHeader()
	{
		// A .ac file without the header fails with ModelReaderException.
		assertThrows(ModelReaderException.class, () -> ModelEngine.MODELREADER_PLUGINS.read(new Model(null), settings("notac3d.ac")));
	}
}
