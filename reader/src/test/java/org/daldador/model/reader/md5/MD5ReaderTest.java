package org.daldador.model.reader.md5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.animation.skeleton.SkeletonPlugin;
import org.daldador.model.animation.skeleton.Weight;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.junit.jupiter.api.Test;

class MD5ReaderTest
{
	/**
	 * With a null animation name the model is read unanimated, so it gets no skeleton and no
	 * skinned vertices.
	 */
	private static ModelReaderSettings settings(String name, String animationName)
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.modelFolder = "md5";
		settings.modelName = name;
		settings.animated = animationName != null;
		settings.animationFolder = "md5";
		settings.animationName = animationName;
		return settings;
	}

	/**
	 * A tolerance of 1e-5 absorbs the float error of rotations and weighted sums; the message
	 * prints the whole vector.
	 */
	private static void assertVector(float x, float y, float z, Vector3f v)
	{
		assertEquals(x, v.getX(), 1e-5f, "x of " + v);
		assertEquals(y, v.getY(), 1e-5f, "y of " + v);
		assertEquals(z, v.getZ(), 1e-5f, "z of " + v);
	}

	@Test
	void readsBindPoseMeshAndShaderMaterial() throws IOException
	{
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("arm.md5mesh", null));

		assertEquals("arm.md5mesh", model.name);
		assertEquals(1, model.meshes.size());
		Mesh mesh = model.meshes.get(0);
		assertEquals("Mesh1", mesh.name);
		// Each position is the sum of its weights' offsets moved by their bind-pose joints: the
		// root at the origin, the arm at (0, 0, 2).
		assertVector(1, 0, 0, mesh.vertices[0]);
		assertVector(1, 0, 2, mesh.vertices[1]);
		assertVector(0, 1, 1, mesh.vertices[2]);
		// v is flipped, and the texture coordinates are indexed like the positions.
		assertArrayEquals(new Vector2f[] {new Vector2f(0, 1), new Vector2f(1, 1), new Vector2f(0, 0)}, mesh.texCoords);
		assertEquals(1, mesh.faces.length);
		// Pins the stored corner order, so a change of winding fails here.
		assertArrayEquals(new int[] {0, 2, 1}, mesh.faces[0].vertexId);
		// One array serves both index lists, so a write to one shows in the other.
		assertSame(mesh.faces[0].vertexId, mesh.faces[0].texCoordsId);

		// One material named after the shader, with the four maps of its suffixes.
		assertEquals(0, mesh.materialId);
		Material material = model.materials.get(0);
		assertEquals("skin", material.name);
		assertEquals("skin_d.tga", material.maps.get(MapType.DIFFUSE).mapName);
		assertEquals("skin_local.tga", material.maps.get(MapType.NORMAL).mapName);
		assertEquals("skin_h.tga", material.maps.get(MapType.HEIGHT).mapName);
		assertEquals("skin_s.tga", material.maps.get(MapType.SPECULAR).mapName);

		// Z-up to Y-up: one model transform of -90 degrees about X, and no skeleton unless animated.
		assertEquals(1, model.frames.size());
		Quaternion4f q = new Quaternion4f().fromAxisAngle(Vector3f.axisX, (float) -Math.PI / 2);
		// Compared through toString, so the two must agree to the digits it prints.
		assertEquals(q.toString(), model.frames.get(0).getQuaternion().toString());
		assertNull(model.skeleton);
		assertNull(mesh.skinnedVertices);
	}

	@Test
	void animatedModelSkinsVerticesWithTheSelectedAnimation() throws IOException
	{
		Model model = new Model(new MediaManager());
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("arm.md5mesh", "walk.md5anim"));

		// Frame 0 is the bind pose of the mesh file, then the two frames of walk.md5anim.
		assertEquals(3, model.skeleton.jointsList.size());
		Joint[] bind = model.skeleton.jointsList.get(0);
		assertEquals(-1, bind[0].parent);
		assertEquals(0, bind[1].parent);
		assertVector(0, 0, 2, bind[1].getPosition());
		// Frames hold absolute joints: the arm (0, 0, 4) of frame 1 follows the root moved to x 1.
		Joint[] last = model.skeleton.jointsList.get(2);
		assertVector(1, 0, 0, last[0].getPosition());
		assertVector(1, 0, 4, last[1].getPosition());
		assertTrue(model.plugin instanceof SkeletonPlugin);

		assertEquals(2, model.animations.size());
		Animation bindPose = model.animations.get(0);
		assertEquals("Bind-Pose", bindPose.name);
		// The bind pose covers frame 0 alone; walk's two frames are shifted to 1 and 2.
		assertEquals(0, bindPose.start);
		assertEquals(0, bindPose.end);
		Animation walk = model.animations.get(1);
		assertEquals("walk", walk.name);
		assertEquals(Animation.AnimationType.Skeleton, walk.type);
		assertEquals(1, walk.start);
		assertEquals(2, walk.end);
		assertEquals(25, walk.fps);
		// Reading selects the animation named in the settings, index 1, and starts at its first
		// frame.
		assertEquals(1, model.animState.getCurrentAnim());
		assertEquals(1, model.animState.getCurrent());

		// Each weight keeps its offset in its joint's space.
		Mesh mesh = model.meshes.get(0);
		Weight[] weights = mesh.skinnedVertices[2].weights;
		assertEquals(2, weights.length);
		assertEquals(1, weights[1].jointId);
		assertEquals(0.5f, weights[1].ponderation);
		assertVector(0, 1, 0, weights[1].position);

		// One frame at 25 fps is 40 ms: the vertices follow their joints to the second frame.
		model.update(40);
		assertEquals(2, model.animState.getCurrent());
		// Vertex 0 moves as the root, by (1, 0, 0); vertex 1 as the arm, from (0, 0, 2) to (1, 0,
		// 4).
		assertVector(2, 0, 0, mesh.vertices[0]);
		assertVector(2, 0, 4, mesh.vertices[1]);
		// Half on each joint: the arm gives 0.5 * ((0, 1, 0) + (1, 0, 4)) = (0.5, 0.5, 2), the
		// root the other (0.5, 0.5, 0).
		assertVector(1, 1, 2, mesh.vertices[2]);
	}

	@Test
	void rejectsOtherVersionsAndDropsAnimationsThatDoNotLoad() throws IOException
	{
		// These reads run with a null MediaManager.
		assertThrows(ModelReaderException.class,
				() -> ModelEngine.MODELREADER_PLUGINS.read(new Model(null), settings("old.md5mesh", null)));

		// A missing animation is skipped: the model keeps its bind pose and nothing is selected.
		Model model = new Model(null);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings("arm.md5mesh", "missing.md5anim"));
		assertEquals(1, model.skeleton.jointsList.size());
		assertEquals(1, model.animations.size());
		// -1 means no animation is selected.
		assertEquals(-1, model.animState.getCurrentAnim());
		model.update(40);
		// With nothing selected, update leaves vertex 1 at its bind position.
		assertVector(1, 0, 2, model.meshes.get(0).vertices[1]);

		// So is an extra one that ends inside a block, or that has a word for a number.
		ModelReaderSettings settings = settings("arm.md5mesh", "walk.md5anim");
		settings.animationExtraNames = new String[] {"cut.md5anim", "bad.md5anim"};
		model = new Model(null);
		ModelEngine.MODELREADER_PLUGINS.read(model, settings);
		// Only the bind pose and walk remain; the two broken extras are dropped without an
		// exception.
		assertEquals(2, model.animations.size());
	}
}
