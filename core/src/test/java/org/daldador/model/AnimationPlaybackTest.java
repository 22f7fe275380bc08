/*
 * Drives Model.update over small models built with the Fixtures helpers and checks the results
 * against hand-worked numbers. Each test attaches one animation through animated, advances time in
 * milliseconds, then reads the animation state, the model and mesh transforms, the axis-aligned
 * box from getBoundingVolume(0x10), or skinned vertices and normals.
 */
package org.daldador.model;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Animation.AnimationType;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.Transform;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.animation.skeleton.Skeleton;
import org.daldador.model.animation.skeleton.SkeletonPlugin;
import org.daldador.model.animation.skeleton.SkinnedVertex;
import org.daldador.model.animation.skeleton.Weight;
import org.daldador.model.light.Lighting;
import org.daldador.model.util.AnimationUtil;
import org.daldador.visibility.BoundingBox;
import org.junit.jupiter.api.Test;

/** Animation playback: selection, update, per-frame transforms, FRAMES meshes, skinning. */
class AnimationPlaybackTest
{
	/**
	 * cos and sin of 45 degrees, the point halfway through a 90-degree turn.
	 */
	private static final float H = (float) Math.sqrt(0.5);

	/**
	 * Gives the model a fresh state and selects index 0, which is the given animation when the
	 * list was empty.
	 */
	private static Model animated(Model model, Animation animation)
	{
		model.animations.add(animation);
		model.animState = new AnimationState();
		AnimationUtil.selectAnimation(model, 0);
		return model;
	}

	private static float minX(Model model)
	{
		return ((BoundingBox) model.getBoundingVolume(0x10)).getMin().getX();
	}

	@Test
	void updateAdvancesFramesAndBlendsTheFrameTransforms()
	{
		Mesh mesh = triangle("t", 0, 0, 0, 1);
		mesh.frames = frames(translation(0, 0, 0), translation(0, 1, 0), translation(0, 2, 0), translation(0, 3, 0));
		Model model = model("m", mesh);
		// The model moves along x by 10 per frame and the mesh along y by 1, so each term of a
		// result shows which track it came from.
		model.frames = frames(translation(0, 0, 0), translation(10, 0, 0), translation(20, 0, 0), translation(30, 0, 0));
		animated(model, animation("walk", AnimationType.KeyFrame, 0, 3, 10));
		assertEquals(0, model.animState.getCurrent());
		assertEquals(1, model.animState.getNext());
		assertEquals(0, minX(model), 1e-5);

		// 10 fps: 250 ms is two and a half frames.
		assertTrue(model.update(250));
		// 250 ms at 10 fps is 2.5 frames: current 2, next 3, t 0.5; x blends 20 to 30 into 25, y
		// blends 2 to 3 into 2.5, and the box min adds both.
		assertEquals(2, model.animState.getCurrent());
		assertEquals(3, model.animState.getNext());
		assertEquals(0.5f, model.animState.t, 1e-5);
		assertVec(25, 0, 0, model.copyTransform(new Transform()).getPosition());
		assertVec(0, 2.5f, 0, mesh.copyTransform(model, new Transform()).getPosition());
		assertVec(25, 2.5f, 0, ((BoundingBox) model.getBoundingVolume(0x10)).getMin());

		// Two more frames wrap around to the start.
		assertTrue(model.update(200));
		// 2.5 + 2 = 4.5 frames wrap over the four frames 0 to 3 to 0.5, so x blends 0 to 10 into
		// 5.
		assertEquals(0, model.animState.getCurrent());
		assertEquals(1, model.animState.getNext());
		assertVec(5, 0, 0, model.copyTransform(new Transform()).getPosition());
		assertEquals(5, minX(model), 1e-5);

		assertFalse(model.update(0));
		assertEquals(0, model.animState.getCurrent());
	}

	private static Mesh frame(float s)
	{
		return mesh("f" + s, new Vector3f[] {v(0, 0, 0), v(s, 0, 0), v(0, s, s)}, 0, 1, 2);
	}

	@Test
	void framesMeshBlendsItsCurrentAndNextFrame()
	{
		Mesh morph = new Mesh();
		morph.type = Mesh.MeshType.FRAMES;
		morph.childs.add(frame(1));
		morph.childs.add(frame(3));
		Model model = animated(model("m", morph), animation("morph", AnimationType.KeyFrame, 0, 1, 10));
		assertBox(model.getBoundingVolume(0x10), 0, 0, 0, 1, 1, 1);

		// 50 ms is half a frame, so the children s = 1 and s = 3 blend to a cube of side 2.
		assertTrue(model.update(50));
		assertBox(model.getBoundingVolume(0x10), 0, 0, 0, 2, 2, 2);

		// Without a current animation only frame 0 counts.
		AnimationUtil.selectAnimation(model, -1);
		assertBox(model.getBoundingVolume(0x10), 0, 0, 0, 1, 1, 1);
	}

	@Test
	void md3LinksArePlacedByTheirTagFrames()
	{
		Model link = model("head", triangle("h", 0, 0, 0, 1));
		link.frames = frames(translation(0, 0, 0), translation(0, 10, 0));
		Model body = model("body", triangle("b", 0, 0, 0, 1));
		body.links.add(link);
		animated(body, animation("nod", AnimationType.KeyFrame_Md3, 0, 1, 10));

		body.update(50);
		// The body triangle spans y 0 to 1 and the head, halfway through its y 0 to 10 frames,
		// spans 5 to 6, so the union reaches y = 6.
		assertBox(body.getBoundingVolume(0x10), 0, 0, 0, 1, 6, 0);
	}

	private static Joint joint(Vector3f position, Quaternion4f rotation)
	{
		Joint joint = new Joint();
		joint.setPosition(position);
		joint.setQuaternion(rotation);
		return joint;
	}

	/**
	 * Arguments come in triples of joint id, ponderation and offset from the joint; ponderations
	 * must be float literals such as 1f, since the Float cast rejects an Integer.
	 */
	private static SkinnedVertex skin(Object... jointPonderationPosition)
	{
		SkinnedVertex skinned = new SkinnedVertex();
		skinned.weights = new Weight[jointPonderationPosition.length / 3];
		for(int i = 0; i < skinned.weights.length; i++)
		{
			Weight w = new Weight();
			w.jointId = (Integer) jointPonderationPosition[3 * i];
			w.ponderation = (Float) jointPonderationPosition[3 * i + 1];
			w.position = (Vector3f) jointPonderationPosition[3 * i + 2];
			skinned.weights[i] = w;
		}
		return skinned;
	}

	@Test
	void skeletonPluginSkinsTheMeshAsTheJointsTurn()
	{
		// Joint 0 at the origin; joint 1 at (0, 2, 0), turned 90 degrees about Z in frame 1.
		Joint root = joint(null, null);
		Joint[] bind = {root, joint(v(0, 2, 0), null)};
		Joint[] bent = {root, joint(v(0, 2, 0), new Quaternion4f().fromAxisAngle(Vector3f.axisZ, (float) (Math.PI / 2)))};
		bind[1].parent = 0;
		bent[1].parent = 0;
		Skeleton skeleton = new Skeleton();
		// One joint array per frame: bind at index 0, bent at index 1.
		skeleton.jointsList = new Vector<Joint[]>();
		skeleton.jointsList.add(bind);
		skeleton.jointsList.add(bent);

		Mesh arm = mesh("arm", new Vector3f[] {v(1, 0, 0), v(1, 2, 0), v(2, 2, 0), v(1, 2, -1), v(1, 1, 0)}, 1, 2, 3, 0, 4, 3);
		// Vertex 4 weighs half on each joint: in the bind pose 0.5 × (1,1,0) + 0.5 × ((0,2,0) +
		// (1,-1,0)) = (1,1,0).
		arm.skinnedVertices = new SkinnedVertex[] {skin(0, 1f, v(1, 0, 0)), skin(1, 1f, v(1, 0, 0)), skin(1, 1f, v(2, 0, 0)),
			skin(1, 1f, v(1, 0, -1)), skin(0, 0.5f, v(1, 1, 0), 1, 0.5f, v(1, -1, 0))};
		Model model = model("m", arm);
		model.skeleton = skeleton;
		model.plugin = new SkeletonPlugin(model);
		Lighting.computeNormals(model, Lighting.LightingMode.PER_VERTEX);
		// Face 1, 2, 3 has edges (1,0,0) and (0,0,-1), whose cross product is (0,1,0).
		assertVec(0, 1, 0, arm.normals[1]);
		animated(model, animation("bend", AnimationType.Skeleton, 0, 1, 10));

		assertTrue(model.update(50));
		// Halfway, joint 1 has turned 45 degrees, so the offset (1,0,0) becomes (H, H, 0) and adds
		// to the joint at (0,2,0).
		assertVec(H, 2 + H, 0, arm.vertices[1]);

		assertTrue(model.update(50));
		assertEquals(1, model.animState.getCurrent());
		assertVec(1, 0, 0, arm.vertices[0]);
		// At 90 degrees the offset (1,0,0) turns to (0,1,0), giving (0,3,0); vertex 4 blends
		// (1,1,0) from joint 0 with (1,3,0) from joint 1 into (1,2,0).
		assertVec(0, 3, 0, arm.vertices[1]);
		assertVec(0, 4, 0, arm.vertices[2]);
		assertVec(0, 3, -1, arm.vertices[3]);
		assertVec(1, 2, 0, arm.vertices[4]);
		// The normal turns with its joint, from (0,1,0) to (-1,0,0).
		assertVec(-1, 0, 0, arm.normals[1]);
		assertBox(model.getBoundingVolume(0x10), 0, 0, -1, 1, 4, 0);
	}

	@Test
	void skinningLeavesOutTheNormalsOfVerticesThatNoFaceUses()
	{
		Skeleton skeleton = new Skeleton();
		skeleton.jointsList = new Vector<Joint[]>();
		skeleton.jointsList.add(new Joint[] {joint(null, null)});
		skeleton.jointsList.add(new Joint[] {joint(v(0, 0, 4), null)});
		// Vertex 3 belongs to the faces of another group, so this group's lighting leaves its normal null.
		Mesh group = mesh("group", new Vector3f[] {v(0, 0, 0), v(1, 0, 0), v(0, 1, 0), v(5, 5, 5)}, 0, 1, 2);
		group.skinnedVertices = new SkinnedVertex[] {skin(0, 1f, v(0, 0, 0)), skin(0, 1f, v(1, 0, 0)), skin(0, 1f, v(0, 1, 0)),
			skin(0, 1f, v(5, 5, 5))};
		Model model = model("m", group);
		model.skeleton = skeleton;
		model.plugin = new SkeletonPlugin(model);
		Lighting.computeNormals(model, Lighting.LightingMode.PER_VERTEX);
		// Without an animation state the plugin poses frame 0.
		model.update(50);
		assertVec(1, 0, 0, group.vertices[1]);
		// A clone keeps the skin, and a cloned weight its normal.
		assertArrayEquals(group.skinnedVertices, group.clone().skinnedVertices);
		group.skinnedVertices[1].weights[0] = group.skinnedVertices[1].weights[0].clone();
		animated(model, animation("move", AnimationType.Skeleton, 0, 1, 10));

		assertTrue(model.update(50));
		// Halfway the single joint sits at (0,0,2), and each vertex shifts by it.
		assertVec(5, 5, 7, group.vertices[3]);
		assertVec(1, 0, 2, group.vertices[1]);
		// A pure translation keeps the face normal of (0,0,0), (1,0,0), (0,1,0).
		assertVec(0, 0, 1, group.normals[1]);
		assertNull(group.normals[3]);
	}
}
