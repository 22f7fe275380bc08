/*
 * Holds position, rotation and scale, each with a flag that marks it as set; unset parts keep
 * their neutral values (zero, identity, unit). The 4x4 matrix is derived from the set parts,
 * cached in a transient field and rebuilt lazily by getMatrix. Every mutator clears matrixValid so
 * the cache can't go stale.
 */
package org.daldador.model.animation;

import java.io.Serializable;
import java.rmi.Remote;

import org.daldador.math.Matrix16f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;

public class Transform implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;

	private final Vector3f position;
	private final Quaternion4f quaternion;
	private final Vector3f scale;
	/**
	 * Unset parts are skipped by concat, multiply and vector transforms, and hasMatrix reports
	 * false when all three are unset.
	 */
	private boolean positionValid;
	private boolean quaternionValid;
	private boolean scaleValid;

	/**
	 * Not serialized; getMatrix allocates and fills it on first use after construction or
	 * deserialization.
	 */
	private transient Matrix16f matrix;
	private transient boolean matrixValid;


	public static Transform createFromMatrix(Matrix16f matrix)
	{
		Transform transform = new Transform();
		matrix.copyTranslation(transform.position);
		matrix.copyQuaternion(transform.quaternion);
		matrix.copyScale3x3(transform.scale);
		// A part counts as set only when it differs from its neutral value.
		transform.positionValid = !transform.position.isZeroVector();
		transform.quaternionValid = !transform.quaternion.isUnit();
		transform.scaleValid = !transform.scale.isUnitVector();
		return transform;
	}


	public Transform()
	{
		position = Vector3f.zero();
		positionValid = false;
		quaternion = new Quaternion4f();
		quaternionValid = false;
		scale = Vector3f.unit();
		scaleValid = false;
		matrix = null;
		matrixValid = false;
	}

	public Transform clone()
	{
		Transform t = new Transform();
		if(positionValid) t.position.copyFrom(position);
		if(quaternionValid) t.quaternion.copyFrom(quaternion);
		if(scaleValid) t.scale.copyFrom(scale);
		t.positionValid = positionValid;
		t.quaternionValid = quaternionValid;
		t.scaleValid = scaleValid;

		return t;
	}
	
	public final Transform copyFrom(Transform src)
	{
		position.copyFrom(src.position);
		quaternion.copyFrom(src.quaternion);
		scale.copyFrom(src.scale);
		positionValid = src.positionValid;
		quaternionValid = src.quaternionValid;
		scaleValid = src.scaleValid;

		matrixValid = false;

		return this;
	}

	public final void zero()
	{
		position.setZero();
		quaternion.setIdentity();
		scale.setUnit();

		positionValid = false;
		quaternionValid = false;
		scaleValid = false;

		matrixValid = false;
	}

	/**
	 * If either input has a part set, the result blends both, with an unset side standing in as
	 * its neutral value; if neither does, the part is reset and left unset.
	 */
	public final Transform interpolate(Transform from, Transform to, float t)
	{
		if(!from.positionValid && !to.positionValid)
		{
			position.setZero();
			positionValid = false;
		}
		else {
			position.interpolate(from.position, to.position, t);
			positionValid = true;
		}

		if(!from.quaternionValid && !to.quaternionValid)
		{
			quaternion.setIdentity();
			quaternionValid = false;
		}
		else {
			quaternion.slerp(from.quaternion, to.quaternion, t);
			quaternionValid = true;
		}

		if(!from.scaleValid && !to.scaleValid)
		{
			scale.setUnit();
			scaleValid = false;
		}
		else {
			scale.interpolate(from.scale, to.scale, t);
			scaleValid = true;
		}

		matrixValid = false;

		return this;
	}

	/**
	 * Combines part by part rather than through matrices: positions add, rotations multiply and
	 * scales multiply, and only for parts set on the argument.
	 */
	public final Transform concat(Transform transform)
	{
		if(transform.positionValid)
		{
			position.add(transform.position);
			positionValid = true;

			matrixValid = false;
		}
		if(transform.quaternionValid)
		{
			quaternion.multiply(transform.quaternion);
			quaternionValid = true;

			matrixValid = false;
		}
		if(transform.scaleValid)
		{
			scale.multiply(transform.scale);
			scaleValid = true;

			matrixValid = false;
		}

		return this;
	}

	/**
	 * Composes through 3x4 matrices, then splits the product back into position, scale and
	 * rotation. Scale is extracted and divided out before the rotation is read, so the rotation
	 * comes from an unscaled matrix.
	 */
	public final Transform multiply(Transform transform)
	{
		// A transform with no set part acts as identity: multiplying by it is a no-op, and
		// multiplying it takes the argument's values.
		if(!transform.hasMatrix()) return this;

		if(!hasMatrix()) copyFrom(transform);
		else
		{
			Matrix16f result = new Matrix16f();
			copyMatrix(result).multiply3x4(transform.getMatrix());

			if(positionValid || transform.positionValid)
			{
				result.copyLocalPosition(position);
				positionValid = true;

				matrixValid = false;
			}
			if(scaleValid || transform.scaleValid)
			{
				result.copyScale3x3(scale);
				result.scale3x3(scale.clone().invert());
				scaleValid = true;

				matrixValid = false;
			}
			if(quaternionValid || transform.quaternionValid)
			{
				quaternion.fromMatrix(result);
				quaternionValid = true;

				matrixValid = false;
			}
		}

		return this;
	}

	public final boolean hasMatrix()
	{
		return !(!positionValid && !quaternionValid && !scaleValid);
	}

	public final Matrix16f getMatrix()
	{
		if(matrix == null) matrix = new Matrix16f();
		if(!matrixValid)
		{
			Transform t = this;
			Matrix16f dest = matrix;
			// Builds rotation, then scales its 3x3 part, then writes translation, which is the
			// order used by multiply(Vector3f).
			if(t.quaternionValid)
			{
				t.quaternion.createMatrix(dest);
				if(t.scaleValid) dest.scale3x3(t.scale);
				if(t.positionValid) dest.setTranslation(t.position);
			}
			else if(t.scaleValid)
			{
				dest.setIdentity();
				dest.setScale(t.scale);
				if(t.positionValid) dest.setTranslation(t.position);
			}
			else
			{
				dest.setIdentity();
				if(t.positionValid) dest.setTranslation(t.position);
			}

			matrixValid = true;
		}
		return matrix;
	}

	public final Matrix16f copyMatrix(Matrix16f dest)
	{
		return dest.copyFrom(getMatrix());
	}
	
	/**
	 * Applies translate, rotate and scale in that order to a copy of mat; dest may be mat itself.
	 */
	public static final Matrix16f multiplyMatrix(Matrix16f dest, Matrix16f mat, Transform t)
	{
		if(dest != mat) dest.copyFrom(mat);
		if(t.positionValid) dest.translate(t.position);
		if(t.quaternionValid) dest.rotate(t.quaternion);
		if(t.scaleValid) dest.scale(t.scale);
		return dest;
	}

	public final Vector3f multiply(Vector3f dest, Vector3f src)
	{
		dest.copyFrom(src);

		if(scaleValid) dest.multiply(scale);
		if(quaternionValid) quaternion.rotate(dest, dest);
		if(positionValid) dest.add(position);

		return dest;
	}

	/**
	 * Like multiply(Vector3f) but without translation, so it fits directions such as normals.
	 */
	public final Vector3f transform(Vector3f dest, Vector3f src)
	{
		dest.copyFrom(src);

		if(scaleValid) dest.multiply(scale);
		if(quaternionValid) quaternion.rotate(dest, dest);

		return dest;
	}

	public final void setPosition(Vector3f pos)
	{
		if(pos != null)
		{
			// Passing the vector from getPosition skips the copy but still marks it set and
			// invalidates the matrix.
			if(position != pos) position.copyFrom(pos);
			positionValid = true;
		}
		else {
			position.setZero();
			positionValid = false;
		}

		matrixValid = false;
	}

	public final void setQuaternion(Quaternion4f q)
	{
		if(q != null)
		{
			if(quaternion != q) quaternion.copyFrom(q);
			quaternionValid = true;
		}
		else {
			quaternion.setIdentity();
			quaternionValid = false;
		}

		matrixValid = false;
	}

	public final void setScale(Vector3f s)
	{
		if(s != null)
		{
			if(scale != s) scale.copyFrom(s);
			scaleValid = true;
		}
		else {
			scale.setUnit();
			scaleValid = false;
		}

		matrixValid = false;
	}
	
	/**
	 * These return the live objects; after changing them directly, call the matching setter so the
	 * cached matrix is rebuilt.
	 */
	public final Vector3f getPosition() { return position; }
	public final Quaternion4f getQuaternion() { return quaternion; }
	public final Vector3f getScale() { return scale; }
	
	public final boolean hasPosition() { return positionValid; }
	public final boolean hasQuaternion() { return quaternionValid; }
	public final boolean hasScale() { return scaleValid; }
}
