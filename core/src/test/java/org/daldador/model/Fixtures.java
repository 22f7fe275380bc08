/*
 * Static builders for vectors, meshes, models, transform frames and animations used by the model
 * tests, plus assertions that compare vectors with a 1e-4 tolerance. The builders set public
 * fields directly and return new objects: mesh cuts a flat index list into faces three at a time,
 * and triangle and model build on it. BoundingSphere's centre and radius are read by reflection.
 */
package org.daldador.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Transform;
import org.daldador.model.util.FastVector;
import org.daldador.visibility.BoundingBox;
import org.daldador.visibility.BoundingSphere;
import org.daldador.visibility.IBoundingVolume;

/**
 * Small models built in code for the core tests.
 */
public final class Fixtures
{
	private Fixtures()
	{
	}

	public static Vector3f v(float x, float y, float z)
	{
		return new Vector3f(x, y, z);
	}

	public static Vector2f uv(float u, float v)
	{
		return new Vector2f(u, v);
	}

	/** A mesh whose faces are the index triples of ids. */
	public static Mesh mesh(String name, Vector3f[] vertices, int... ids)
	{
		Mesh mesh = new Mesh();
		mesh.name = name;
		mesh.vertices = vertices;
		// Integer division: 6 ids give 2 faces, and one or two leftover ids are ignored.
		mesh.faces = new Face[ids.length / 3];
		for(int i = 0; i < mesh.faces.length; i++)
		{
			mesh.faces[i] = new Face();
			// Copies ids[3i], ids[3i+1] and ids[3i+2] into the face's vertexId array, which must
			// already hold at least three slots.
			System.arraycopy(ids, 3 * i, mesh.faces[i].vertexId, 0, 3);
		}
		return mesh;
	}

	/** A triangle with its corner at (x, y, z) and sides of length s along +X and +Y. */
	public static Mesh triangle(String name, float x, float y, float z, float s)
	{
		// For example triangle("b", 0, 0, -2, 1) gives (0, 0, -2), (1, 0, -2) and (0, 1, -2).
		return mesh(name, new Vector3f[] {v(x, y, z), v(x + s, y, z), v(x, y + s, z)}, 0, 1, 2);
	}

	public static Model model(String name, Mesh... meshes)
	{
		Model model = new Model(null);
		model.name = name;
		for(Mesh mesh : meshes)
			model.meshes.add(mesh);
		return model;
	}

	public static Transform translation(float x, float y, float z)
	{
		Transform t = new Transform();
		// Sets only the position; rotation and scale stay as a new Transform has them.
		t.setPosition(v(x, y, z));
		return t;
	}

	public static FastVector<Transform> frames(Transform... transforms)
	{
		FastVector<Transform> frames = new FastVector<Transform>();
		for(Transform t : transforms)
			frames.add(t);
		return frames;
	}

	public static Animation animation(String name, Animation.AnimationType type, int start, int end, int fps)
	{
		Animation a = new Animation();
		a.name = name;
		a.type = type;
		a.start = start;
		a.end = end;
		a.fps = fps;
		return a;
	}

	public static void assertVec(float x, float y, float z, Vector3f actual)
	{
		assertEquals(x, actual.getX(), 1e-4f, "x of " + actual);
		assertEquals(y, actual.getY(), 1e-4f, "y of " + actual);
		assertEquals(z, actual.getZ(), 1e-4f, "z of " + actual);
	}

	/** The volume must be a BoundingBox with these min and max corners. */
	public static void assertBox(IBoundingVolume volume, float minX, float minY, float minZ, float maxX, float maxY, float maxZ)
	{
		// A volume that is not a BoundingBox fails the cast, and a null volume fails at getMin.
		BoundingBox box = (BoundingBox) volume;
		assertVec(minX, minY, minZ, box.getMin());
		assertVec(maxX, maxY, maxZ, box.getMax());
	}

	/** BoundingSphere keeps its centre private; tests read it here. */
	public static Vector3f center(BoundingSphere sphere)
	{
		return (Vector3f) read(sphere, "center");
	}

	public static float radius(BoundingSphere sphere)
	{
		// The reflected value arrives boxed, so the cast and unboxing need the field to hold a
		// float.
		return (Float) read(sphere, "radius");
	}

	private static Object read(BoundingSphere sphere, String field)
	{
		try
		{
			// getDeclaredField looks only at fields declared on BoundingSphere itself, and
			// setAccessible lets a private field be read.
			Field f = BoundingSphere.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(sphere);
		}
		catch(ReflectiveOperationException e)
		{
			// Turns a missing field or refused access into a test failure instead of a checked
			// exception.
			throw new AssertionError(e);
		}
	}
}
