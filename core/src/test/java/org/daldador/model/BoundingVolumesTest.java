/*
 * Checks the bounding boxes and spheres that models and meshes return from getBoundingVolume for a
 * combination of int flags. The returned volume is cached until modelUpdated or
 * synchronizeGeometry runs. Hidden meshes and links drop out of visible-only volumes, and
 * Model.initialize brings vertex counts back after Java serialization. Each test builds a small
 * scene with the Fixtures helpers and compares corners, centres and radii with numbers worked out
 * by hand.
 */
package org.daldador.model;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.daldador.math.Vector3f;
import org.daldador.model.animation.skeleton.Bone;
import org.daldador.model.animation.skeleton.Skeleton;
import org.daldador.visibility.BoundingSphere;
import org.daldador.visibility.IBoundingVolume;
import org.junit.jupiter.api.Test;

/** Bounding volumes of models and meshes; Model.initialize after deserialization. */
class BoundingVolumesTest
{
	/**
	 * Values OR-ed together and passed to getBoundingVolume; the tests add VISIBLE onto a box or
	 * sphere value to ask for the visible-only volume.
	 */
	private static final int AA_BOX = 0x10, ORIENTED_BOX = 0x20, AA_SPHERE = 0x12, ORIENTED_SPHERE = 0x22, VISIBLE = 0x100;
	/**
	 * Used only on Mesh volumes, to take child meshes in; MESH_VISIBLE is MESH_ALL | VISIBLE
	 * (0x200 | 0x100).
	 */
	private static final int MESH_ALL = 0x200, MESH_VISIBLE = 0x300;

	/**
	 * root (moved by +5 Y): mesh a, mesh b (moved by +10 X); link (moved by +20 X): mesh c.
	 */
	private static Model scene()
	{
		// The single face uses only indices 0, 1 and 2, so the fourth vertex belongs to no face.
		Mesh a = mesh("a", new Vector3f[] {v(0, 0, 0), v(2, 0, 0), v(0, 4, 0), v(100, 100, 100)}, 0, 1, 2);
		Mesh b = triangle("b", 0, 0, -2, 1);
		b.frames = frames(translation(10, 0, 0));
		Model root = model("root", a, b);
		root.frames = frames(translation(0, 5, 0));
		Model link = model("link", triangle("c", 0, 0, 0, 1));
		link.frames = frames(translation(20, 0, 0));
		root.links.add(link);
		return root;
	}

	@Test
	void modelBoxesEncloseTheFaceVerticesOfMeshesAndLinks()
	{
		Model root = scene();

		// With root at +5 Y, mesh a spans x 0..2 and y 5..9. Mesh b spans x 10..11 at z -2, and c
		// in the link spans x 20..21, which gives min (0, 5, -2) and max (21, 9, 0).
		IBoundingVolume aabb = root.getBoundingVolume(AA_BOX);
		// The unused vertex (100, 100, 100) of mesh a is left out.
		assertBox(aabb, 0, 5, -2, 21, 9, 0);
		// Oriented: the root's own transform is not applied, its meshes' and links' are.
		assertBox(root.getBoundingVolume(ORIENTED_BOX), 0, 0, -2, 21, 4, 0);

		// The same object comes back, so the volume is cached; the test calls modelUpdated after
		// moving the frame before it expects the box without the +5 Y.
		assertSame(aabb, root.getBoundingVolume(AA_BOX));
		root.frames.get(0).setPosition(v(0, 0, 0));
		root.modelUpdated();
		assertBox(root.getBoundingVolume(AA_BOX), 0, 0, -2, 21, 4, 0);
	}

	@Test
	void modelSphereIsCentredOnTheBoundsAndReachesTheFarthestVertex()
	{
		Mesh tetra = mesh("t", new Vector3f[] {v(0, 0, 0), v(4, 0, 0), v(0, 2, 0), v(0, 0, 2)}, 0, 1, 2, 0, 1, 3);
		Model model = model("m", tetra);
		model.frames = frames(translation(1, 1, 1));

		// Translated by (1, 1, 1), the bounds run from (1, 1, 1) to (5, 3, 3) with centre (3, 2,
		// 2). The vertices (1, 1, 1), (5, 1, 1), (1, 3, 1) and (1, 1, 3) all lie sqrt(6) from that
		// centre.
		BoundingSphere sphere = (BoundingSphere) model.getBoundingVolume(AA_SPHERE);
		assertVec(3, 2, 2, center(sphere));
		assertEquals(Math.sqrt(6), radius(sphere), 1e-4);

		BoundingSphere local = (BoundingSphere) model.getBoundingVolume(ORIENTED_SPHERE);
		assertVec(2, 1, 1, center(local));
		assertEquals(Math.sqrt(6), radius(local), 1e-4);

		// Here the last vertex, (1, 1, 0), is not the farthest one.
		Model lopsided = model("l", mesh("l", new Vector3f[] {v(0, 0, 0), v(4, 0, 0), v(1, 1, 0)}, 0, 1, 2));
		// Shares the (1, 1, 1) translation of the model above.
		lopsided.frames = model.frames;
		// The vertices move to (1, 1, 1), (5, 1, 1) and (2, 2, 1), so the centre is (3, 1.5, 1).
		// The ends lie sqrt(4 + 0.25) away, while the last vertex lies only sqrt(1.25) away.
		assertEquals(Math.sqrt(4.25), radius((BoundingSphere) lopsided.getBoundingVolume(AA_SPHERE)), 1e-4);
	}

	@Test
	void visibleOnlyVolumesLeaveHiddenMeshesAndModelsOut()
	{
		Model root = scene();
		assertBox(root.getBoundingVolume(AA_BOX | VISIBLE), 0, 5, -2, 21, 9, 0);

		root.meshes.get(1).setVisible(false);
		// Returns true here, after a mesh's visibility changed; mesh b was the only geometry at z
		// -2, so the visible box's min z rises to 0.
		assertTrue(root.synchronizeVisibility());
		assertBox(root.getBoundingVolume(AA_BOX | VISIBLE), 0, 5, 0, 21, 9, 0);
		assertBox(root.getBoundingVolume(AA_BOX), 0, 5, -2, 21, 9, 0);

		root.links.get(0).setVisible(false);
		root.synchronizeVisibility();
		// With the link hidden as well, only mesh a remains, so max x drops from 21 to 2.
		assertBox(root.getBoundingVolume(AA_BOX | VISIBLE), 0, 5, 0, 2, 9, 0);

		root.setVisible(false);
		root.synchronizeVisibility();
		assertNull(root.getBoundingVolume(AA_BOX | VISIBLE));
		assertNull(root.getBoundingVolume(AA_SPHERE | VISIBLE));
	}

	@Test
	void meshVolumesCoverTheMeshAloneOrItsVisibleChildren()
	{
		Mesh parent = triangle("p", 0, 0, 0, 1);
		Mesh child = triangle("q", 5, 0, 0, 1);
		parent.childs.add(child);

		// Without MESH_ALL only the parent's own triangle counts; with it the child at x 5..6
		// widens the box to x 6.
		assertBox(parent.getBoundingVolume(AA_BOX), 0, 0, 0, 1, 1, 0);
		assertBox(parent.getBoundingVolume(MESH_ALL | AA_BOX), 0, 0, 0, 6, 1, 0);
		BoundingSphere sphere = (BoundingSphere) parent.getBoundingVolume(AA_SPHERE);
		// The centre of the parent's own unit triangle box.
		assertVec(0.5f, 0.5f, 0, center(sphere));

		child.setVisible(false);
		// A hidden mesh has no visible-only volume, yet its plain volume still exists.
		assertNull(child.getBoundingVolume(VISIBLE | AA_BOX));
		assertNotNull(child.getBoundingVolume(AA_BOX));
		assertBox(parent.getBoundingVolume(MESH_VISIBLE | AA_BOX), 0, 0, 0, 1, 1, 0);
	}

	@Test
	void volumesFollowAChildMeshWhoseVerticesMoved()
	{
		Mesh parent = triangle("p", 0, 0, 0, 1);
		Mesh child = triangle("q", 5, 0, 0, 1);
		parent.childs.add(child);
		Model model = model("m", parent);
		assertBox(model.getBoundingVolume(AA_BOX), 0, 0, 0, 6, 1, 0);
		assertBox(parent.getBoundingVolume(MESH_ALL | AA_BOX), 0, 0, 0, 6, 1, 0);

		// The child now spans x 5..9; meshUpdated and synchronizeGeometry come before the model
		// and parent boxes are expected to reach x 9.
		child.vertices[1].setX(9);
		child.meshUpdated();
		assertTrue(model.synchronizeGeometry());

		assertBox(model.getBoundingVolume(AA_BOX), 0, 0, 0, 9, 1, 0);
		assertBox(parent.getBoundingVolume(MESH_ALL | AA_BOX), 0, 0, 0, 9, 1, 0);
	}

	@Test
	void initializeRestoresVertexCountsAfterDeserialization() throws Exception
	{
		Mesh inner = mesh("inner", new Vector3f[] {v(0, 0, 0), v(1, 0, 0), v(0, 1, 0), v(1, 1, 0)}, 0, 1, 2, 1, 3, 2);
		Mesh outer = triangle("outer", 0, 0, 0, 1);
		outer.childs.add(inner);
		Model root = model("root");
		root.links.add(model("link", outer));
		// Two faces of three corners each give 6, although the mesh has only 4 vertices.
		assertEquals(6, inner.getVerticesCount());
		root.skeleton = new Skeleton();
		root.skeleton.boneHierarchy = new Vector<Bone>();
		root.skeleton.boneHierarchy.add(new Bone());
		root.skeleton.boneHierarchy.get(0).bones.add(new Bone());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(root);
		}
		Model read;
		try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			read = (Model) in.readObject();
		}
		// The count checks below run only after initialize; the bone check shows the nested bone
		// list also comes back with its one child.
		read.initialize();

		Mesh readOuter = read.links.get(0).meshes.get(0);
		assertEquals(3, readOuter.getVerticesCount());
		assertEquals(6, readOuter.childs.get(0).getVerticesCount());
		assertEquals(1, read.skeleton.boneHierarchy.get(0).bones.size());
	}
}
