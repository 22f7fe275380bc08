package org.daldador.model.camera;

import static org.junit.jupiter.api.Assertions.*;

import org.daldador.math.Vector2i;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.stubs.StubInput;
import org.daldador.view.PerspectiveProjection;
import org.daldador.view.Viewport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** P14 orbit camera around a model's bounding box, driven through the input stand-in. */
class CameraTest
{
	private static final Vector3f CENTER = new Vector3f(2, 0, 0);
	private static final Vector3f SIDE = new Vector3f(3, 0, 0);

	private Model model;
	private BoundingBoxManipulator camera;
	private float distance;

	@BeforeEach
	void fitABoxOfSize2CentredAt200()
	{
		Mesh mesh = new Mesh();
		mesh.vertices = new Vector3f[] {new Vector3f(1, -1, -1), new Vector3f(3, 1, 1), new Vector3f(3, -1, 1)};
		mesh.faces = new Face[] {new Face()};
		mesh.faces[0].vertexId = new int[] {0, 1, 2};
		model = new Model(null);
		model.meshes.add(mesh);
		// 90 degrees both ways
		camera = new BoundingBoxManipulator(new PerspectiveProjection((float) (Math.PI / 2), 1.0f), new Viewport(100, 100));
		camera.attachBoundable(model);
		assertVec(0, 0, -50, camera.lookAt().getPosition());

		camera.fitModelToFrustum();
		// The box's height must fit: half its X-Z diagonal plus 1 / tan(45 degrees).
		distance = (float) (Math.sqrt(2) + 1);
	}

	private Vector3f seen(Vector3f point)
	{
		return camera.lookAt().multiply(new Vector3f(), point);
	}

	private static void assertVec(double x, double y, double z, Vector3f v)
	{
		assertEquals(x, v.getX(), 1e-4, "x of " + v);
		assertEquals(y, v.getY(), 1e-4, "y of " + v);
		assertEquals(z, v.getZ(), 1e-4, "z of " + v);
	}

	private void drag(int dx, int dy, boolean left, boolean right, boolean shift)
	{
		StubInput input = new StubInput();
		input.setPointerDisplacement(new Vector2i(dx, dy));
		input.setButtonPressed(0, left ? 1 : 0);
		input.setButtonPressed(2, right ? 1 : 0);
		input.setKeyPressed(16, shift ? 1 : 0);
		camera.processInput(input);
	}

	@Test
	void fittingPutsTheBoxCentreStraightAheadAtTheFittingDistance()
	{
		assertVec(0, 0, -distance, seen(CENTER));
		assertVec(1, 0, -distance, seen(SIDE));
	}

	@Test
	void leftDragOrbitsOrRollsAroundTheBoxCentre()
	{
		drag(10, 0, true, false, false);

		assertTrue(camera.isEditing());
		double a = Math.toRadians(10);
		assertVec(0, 0, -distance, seen(CENTER));
		assertVec(Math.cos(a), 0, -distance - Math.sin(a), seen(SIDE));

		// setMatrix takes back the matrix lookAt gives.
		BoundingBoxManipulator copy = new BoundingBoxManipulator(new PerspectiveProjection(1, 1), new Viewport(1, 1));
		copy.attachBoundable(model);
		copy.setMatrix(camera.lookAt());
		assertVec(Math.cos(a), 0, -distance - Math.sin(a), copy.lookAt().multiply(new Vector3f(), SIDE));

		// With shift the drag rolls about the view axis; no motion changes nothing.
		drag(10, 0, true, false, true);
		drag(0, 0, true, false, false);
		assertFalse(camera.isEditing());
		assertVec(0, 0, -distance, seen(CENTER));
		assertVec(Math.cos(a) * Math.cos(a), Math.cos(a) * Math.sin(a), -distance - Math.sin(a), seen(SIDE));
	}

	@Test
	void rightDragZoomsByTheBoxSize()
	{
		drag(0, 100, false, true, false);

		// 100 pixels move by the largest side of the box, 2.
		assertVec(0, 0, -distance - 2, seen(CENTER));
	}

	@Test
	void bothButtonsPanTheModelWithThePointer()
	{
		drag(10, 0, true, true, false);

		Vector3f centre = seen(CENTER);
		assertTrue(centre.getX() > 0, "moved right: " + centre);
		assertEquals(0, centre.getY(), 1e-5);
		assertEquals(-distance, centre.getZ(), 1e-4);
	}
}
