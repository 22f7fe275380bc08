/*
 * Tests TransformUtil: applyTransforms bakes model frames into vertex positions and normals,
 * through links, and moveModelTo shifts a model so that a chosen point of its bounding box lands
 * on the origin. Results are read from vertex values and from boxes returned by getBoundingVolume,
 * checked with assertBox.
 */
package org.daldador.model.util;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation.AnimationType;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.Transform;
import org.daldador.model.util.TransformUtil.BoundingBoxPosition;
import org.junit.jupiter.api.Test;

/** Transforming: TransformUtil.applyTransforms, moveModelTo, transform. */
class TransformingTest
{
	@Test
	void applyTransformsBakesFramesIntoVerticesAndNormals()
	{
		Mesh mesh = mesh("m", new Vector3f[] {v(0, 0, 0), v(1, 1, 0), v(0, 1, 0)}, 0, 1, 2);
		float h = (float) Math.sqrt(0.5);
		mesh.normals = new Vector3f[] {v(h, h, 0)};
		Model root = model("root", mesh);
		// Scale is applied before translation: (1, 1, 0) becomes (2, 1, 0), then (3, 1, 0).
		Transform moveAndStretch = translation(1, 0, 0);
		moveAndStretch.setScale(v(2, 1, 1));
		root.frames = frames(moveAndStretch);
		Mesh linked = triangle("l", 0, 0, 0, 1);
		Model link = model("link", linked);
		link.frames = frames(translation(0, 5, 0));
		root.links.add(link);

		assertTrue(TransformUtil.applyTransforms(root));

		assertNull(root.frames);
		assertNull(link.frames);
		assertVec(1, 0, 0, mesh.vertices[0]);
		assertVec(3, 1, 0, mesh.vertices[1]);
		// Normals take the inverse transpose: x is halved, then the normal is made unit again.
		float l = (float) Math.hypot(0.5, 1);
		assertVec(0.5f / l, 1 / l, 0, mesh.normals[0]);
		// The link is placed by its frame, then by the root's.
		assertVec(1, 5, 0, linked.vertices[0]);
		assertVec(3, 5, 0, linked.vertices[1]);
		// The box spans the root mesh (1, 0, 0)..(3, 1, 0) and the link mesh (1, 5, 0)..(3, 6, 0).
		assertBox(root.getBoundingVolume(0x10), 1, 0, 0, 3, 6, 0);
	}

	@Test
	void applyTransformsMovesVerticesSharedByTwoMeshesOnce()
	{
		// Two groups sharing an edge hold the same vector objects, as the OBJ reader builds them.
		Vector3f a = v(0, 0, 1), b = v(1, 0, 1);
		Mesh left = mesh("left", new Vector3f[] {a, b, v(0, 1, 1)}, 0, 1, 2);
		Mesh right = mesh("right", new Vector3f[] {b, a, v(1, -1, 1)}, 0, 1, 2);
		Model model = model("m", left, right);
		model.frames = frames(translation(0, 0, 1));

		// a and b are the same objects in both meshes, so z must go from 1 to 2, not to 3.
		assertTrue(TransformUtil.applyTransforms(model));
		for(Mesh mesh : model.meshes)
			for(Vector3f vertex : mesh.vertices)
				assertEquals(2, vertex.getZ(), 1e-6f, mesh.name);
	}

	@Test
	void applyTransformsFoldsTheParentIntoEveryFrameOfAnAnimatedLink()
	{
		Mesh mesh = triangle("t", 0, 0, 0, 1);
		Model walker = model("walker", mesh);
		walker.frames = frames(translation(0, 0, 0), translation(0, 1, 0));
		walker.animations.add(animation("walk", AnimationType.KeyFrame, 0, 1, 10));
		walker.animState = new AnimationState();
		Model root = model("root");
		root.frames = frames(translation(10, 0, 0));
		root.links.add(walker);

		assertTrue(TransformUtil.applyTransforms(root));

		// The animated link keeps both frames, each now prefixed by the root's (10, 0, 0), and its
		// mesh stays in local coordinates.
		assertEquals(2, walker.frames.size());
		assertVec(10, 0, 0, walker.frames.get(0).getPosition());
		assertVec(10, 1, 0, walker.frames.get(1).getPosition());
		assertVec(1, 0, 0, mesh.vertices[1]);
	}

	private static Model box()
	{
		// Corners (2, 1, -1) and (4, 3, 1)
		return model("box", mesh("b", new Vector3f[] {v(2, 1, -1), v(4, 3, 1), v(2, 3, 1)}, 0, 1, 2));
	}

	@Test
	void moveModelToPutsTheChosenPointOfItsBoxAtTheOrigin()
	{
		Model origin = box();
		// The box runs from (2, 1, -1) to (4, 3, 1). Origin moves its minimum to 0; Center moves
		// (3, 2, 0) to 0; BottomCenter centres x and z and puts the lowest y at 0.
		assertTrue(TransformUtil.moveModelTo(origin, BoundingBoxPosition.Origin));
		assertBox(origin.getBoundingVolume(0x10), 0, 0, 0, 2, 2, 2);

		Model center = box();
		TransformUtil.moveModelTo(center, BoundingBoxPosition.Center);
		assertBox(center.getBoundingVolume(0x10), -1, -1, -1, 1, 1, 1);

		Model bottom = box();
		bottom.frames = frames(translation(0, 10, 0));
		TransformUtil.moveModelTo(bottom, BoundingBoxPosition.BottomCenter);
		// The move leaves a single frame rather than adding a second one.
		assertEquals(1, bottom.frames.size());
		assertBox(bottom.getBoundingVolume(0x10), -1, 0, -1, 1, 2, 1);
	}
}
