/*
 * Tests Transform, made of an optional position, rotation quaternion and scale. A point is scaled,
 * then rotated, then translated, the same as through getMatrix. interpolate moves position
 * linearly and rotation by slerp the short way round, multiply composes like the matrix product,
 * and createFromMatrix gets the three parts back.
 */
package org.daldador.model.animation;

import static org.junit.jupiter.api.Assertions.*;

import org.daldador.math.Matrix16f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.junit.jupiter.api.Test;

class TransformTest
{
	private static final float HALF_PI = (float) (Math.PI / 2);

	/**
	 * Passing null for a part is how these tests build a transform without it, as the hasScale and
	 * hasMatrix checks show.
	 */
	private static Transform transform(Vector3f position, Quaternion4f rotation, Vector3f scale)
	{
		Transform t = new Transform();
		t.setPosition(position);
		t.setQuaternion(rotation);
		t.setScale(scale);
		return t;
	}

	private static Quaternion4f rotation(Vector3f axis, float rad)
	{
		return new Quaternion4f().fromAxisAngle(axis, rad);
	}

	private static void assertVector(float x, float y, float z, Vector3f v)
	{
		assertEquals(x, v.getX(), 1e-5f, "x of " + v);
		assertEquals(y, v.getY(), 1e-5f, "y of " + v);
		assertEquals(z, v.getZ(), 1e-5f, "z of " + v);
	}

	/**
	 * The expected vector is itself computed, so it is compared component by component.
	 */
	private static void assertSameAction(Vector3f expected, Vector3f actual)
	{
		assertVector(expected.getX(), expected.getY(), expected.getZ(), actual);
	}

	@Test
	void matrixIsTranslationRotationScaleAndAgreesWithPointMultiply()
	{
		Transform t = transform(new Vector3f(1, 2, 3), rotation(Vector3f.axisZ, HALF_PI), new Vector3f(2, 3, 4));
		Vector3f p = new Vector3f(1, 1, 1);
		// Scale gives (2,3,4), 90° about Z gives (-3,2,4), translation gives (-2,4,7).
		assertVector(-2, 4, 7, t.multiply(new Vector3f(), p));
		assertVector(-2, 4, 7, t.getMatrix().multiply(new Vector3f(), p));
		// transform applies scale and rotation but leaves out the translation.
		assertVector(-3, 2, 4, t.transform(new Vector3f(), p));

		// Only scale set: no rotation, no translation.
		Transform s = transform(null, null, new Vector3f(2, 3, 4));
		assertVector(2, 3, 4, s.getMatrix().multiply(new Vector3f(), p));
	}

	@Test
	void interpolateBlendsPositionLinearlyAndRotationBySlerp()
	{
		Transform a = transform(new Vector3f(0, 0, 0), null, null);
		Transform b = transform(new Vector3f(2, 4, 6), rotation(Vector3f.axisZ, HALF_PI), null);
		Transform half = new Transform().interpolate(a, b, 0.5f);

		assertVector(1, 2, 3, half.getPosition());
		assertTrue(half.hasQuaternion());
		// Half of 90° about Z turns X by 45°.
		float c = (float) Math.sqrt(0.5);
		assertVector(c, c, 0, half.transform(new Vector3f(), Vector3f.axisX));
		assertFalse(half.hasScale());
		// Neither input has a scale, so the result has none either, and getScale reports (1, 1,
		// 1).
		assertVector(1, 1, 1, half.getScale());

		// 270° is -90° the short way round, so half-way is -45°.
		b.setQuaternion(rotation(Vector3f.axisZ, 3 * HALF_PI));
		half.interpolate(a, b, 0.5f);
		assertVector(c, -c, 0, half.transform(new Vector3f(), Vector3f.axisX));

		// The receiver may be one of the inputs.
		a.interpolate(a, b, 1.0f);
		assertVector(2, 4, 6, a.getPosition());
	}

	@Test
	void multiplyComposesLikeTheMatrices()
	{
		Transform a = transform(new Vector3f(1, 0, 0), rotation(Vector3f.axisZ, HALF_PI), new Vector3f(2, 2, 2));
		Transform b = transform(new Vector3f(0, 1, 0), rotation(Vector3f.axisX, HALF_PI), new Vector3f(1, 2, 3));
		Vector3f p = new Vector3f(1, 2, 3);
		// The expected point has b's matrix applied first and a's second, which multiply must
		// reproduce.
		Vector3f expected = a.copyMatrix(new Matrix16f()).multiply(new Vector3f(), b.getMatrix().multiply(new Vector3f(), p));

		a.multiply(b);
		assertSameAction(expected, a.multiply(new Vector3f(), p));
		assertSameAction(expected, a.getMatrix().multiply(new Vector3f(), p));
		// The scales multiply component-wise: (2, 2, 2) * (1, 2, 3) = (2, 4, 6).
		assertVector(2, 4, 6, a.getScale());

		// An unset argument changes nothing; an unset receiver takes the argument.
		a.multiply(new Transform());
		assertSameAction(expected, a.multiply(new Vector3f(), p));
		Transform empty = new Transform().multiply(b);
		assertSameAction(b.multiply(new Vector3f(), p), empty.multiply(new Vector3f(), p));
	}

	@Test
	void createFromMatrixRecoversPositionRotationAndScale()
	{
		// 2.5 rad about a tilted axis gives a negative trace, the harder case for extracting a
		// rotation.
		Transform t = transform(new Vector3f(4, -5, 6), rotation(new Vector3f(1, 1, 0), 2.5f), new Vector3f(2, 3, 4));
		// Rebuilds a transform from the composed matrix; position and scale must come back
		// exactly, and the rotation must act the same on each axis.
		Transform r = Transform.createFromMatrix(t.getMatrix());

		assertVector(4, -5, 6, r.getPosition());
		assertVector(2, 3, 4, r.getScale());
		assertTrue(r.hasPosition() && r.hasQuaternion() && r.hasScale());
		for(Vector3f p : new Vector3f[] { Vector3f.axisX, Vector3f.axisY, Vector3f.axisZ })
			assertSameAction(t.transform(new Vector3f(), p), r.transform(new Vector3f(), p));

		Transform identity = Transform.createFromMatrix(new Matrix16f());
		// An identity matrix gives back a transform with no matrix.
		assertFalse(identity.hasMatrix());
	}
}
