package org.daldador.math;

/**
 * 4x4 float matrix in OpenGL column-major order: basis vectors in m[0..2], m[4..6], m[8..10] and
 * translation in m[12..14]. Composition multiplies on the right (this = this·X), so X applies first
 * to a point. Operations change the matrix in place and return it, except inverseTranspose,
 * identity and getQuaternion.
 */
public class Matrix16f implements Cloneable
{
	/**
	 * Element (row r, column c) is m[c * 4 + r]; for example, m[13] is row 1 of column 3, the Y
	 * translation.
	 */
	public float[] m = new float[16];


	/** A new identity matrix. */
	public static Matrix16f identity()
	{
		return new Matrix16f();
	}


	/** Starts as identity. */
	public Matrix16f()
	{
		setIdentity();
	}

	/** Copies 16 elements in m order. */
	public Matrix16f(float[] elements)
	{
		System.arraycopy(elements, 0, m, 0, 16);
	}

	public Matrix16f clone()
	{
		return new Matrix16f(m);
	}

	public final Matrix16f copyFrom(Matrix16f matrix)
	{
		System.arraycopy(matrix.m, 0, m, 0, 16);
		return this;
	}

	public final Matrix16f setIdentity()
	{
		// Indices 0, 5, 10 and 15 are the diagonal.
		for(int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		return this;
	}

	public final Matrix16f setTranslation(Vector3f v)
	{
		m[12] = v.getX();
		m[13] = v.getY();
		m[14] = v.getZ();
		return this;
	}

	/** Writes v onto the 3x3 diagonal; the other elements are kept. */
	public final Matrix16f setScale(Vector3f v)
	{
		m[0] = v.getX();
		m[5] = v.getY();
		m[10] = v.getZ();
		return this;
	}

	/** Writes the rotation of q into the upper 3x3; the other elements are kept. */
	public final Matrix16f setRotation(Quaternion4f q)
	{
		float x = q.getX(), y = q.getY(), z = q.getZ(), w = q.getW();
		float n = x * x + y * y + z * z + w * w;
		// Dividing by the squared norm yields a rotation even for a non-unit q. A zero q leaves
		// the 3x3 as identity.
		float s = n == 0.0f ? 0.0f : 2.0f / n;
		m[0] = 1.0f - s * (y * y + z * z);
		m[1] = s * (x * y + z * w);
		m[2] = s * (x * z - y * w);
		m[4] = s * (x * y - z * w);
		m[5] = 1.0f - s * (x * x + z * z);
		m[6] = s * (y * z + x * w);
		m[8] = s * (x * z + y * w);
		m[9] = s * (y * z - x * w);
		m[10] = 1.0f - s * (x * x + y * y);
		return this;
	}

	/** this = this·T(v). */
	public final Matrix16f translate(Vector3f v)
	{
		// The new translation is the old one plus 3x3·v. For identity and v = (1, 2, 3), m[12..14]
		// becomes 1, 2, 3. Row 3 is included, so non-affine matrices are also right.
		for(int r = 0; r < 4; r++) m[12 + r] += m[r] * v.getX() + m[4 + r] * v.getY() + m[8 + r] * v.getZ();
		return this;
	}

	/** this = this·R(q). */
	public final Matrix16f rotate(Quaternion4f q)
	{
		Matrix16f rotation = q.createMatrix(new Matrix16f());
		// A copy, because m is overwritten while its old values are still needed.
		float[] a = m.clone(), b = rotation.m;
		// Only columns 0..2 change: R has no translation, so column 3 of this·R is column 3 of
		// this.
		for(int c = 0; c < 3; c++)
			for(int r = 0; r < 4; r++)
				m[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2];
		return this;
	}

	/** this = this·S(v). */
	public final Matrix16f scale(Vector3f v)
	{
		// Row 3 is scaled too, as the full product this·S requires; column 3 is untouched.
		for(int r = 0; r < 4; r++)
		{
			m[r] *= v.getX();
			m[4 + r] *= v.getY();
			m[8 + r] *= v.getZ();
		}
		return this;
	}

	/** Scales basis column i of the 3x3 by v_i, that is 3x3 = 3x3·diag(v). */
	public final Matrix16f scale3x3(Vector3f v)
	{
		// Unlike scale, the bottom row is left as it is.
		for(int r = 0; r < 3; r++)
		{
			m[r] *= v.getX();
			m[4 + r] *= v.getY();
			m[8 + r] *= v.getZ();
		}
		return this;
	}

	/** this = this·matrix, both taken as affine (bottom row 0, 0, 0, 1); matrix may be this. */
	public final Matrix16f multiply3x4(Matrix16f matrix)
	{
		// Both arrays are copied, so matrix may be this. The bottom rows of both inputs are
		// ignored.
		float[] a = m.clone(), b = matrix.m.clone();
		for(int c = 0; c < 4; c++)
			for(int r = 0; r < 3; r++)
				m[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + (c == 3 ? a[12 + r] : 0.0f);
		// The result is forced affine whatever the inputs held in their bottom rows.
		m[3] = m[7] = m[11] = 0.0f;
		m[15] = 1.0f;
		return this;
	}

	/** Transforms the point src, translation included, into dest and returns dest; dest may be src. */
	public final Vector3f multiply(Vector3f dest, Vector3f src)
	{
		float x = src.getX(), y = src.getY(), z = src.getZ();
		return dest.set(m[0] * x + m[4] * y + m[8] * z + m[12], m[1] * x + m[5] * y + m[9] * z + m[13],
			m[2] * x + m[6] * y + m[10] * z + m[14]);
	}

	/** Transforms the direction src by the 3x3 only into dest and returns dest; dest may be src. */
	public final Vector3f transform(Vector3f dest, Vector3f src)
	{
		float x = src.getX(), y = src.getY(), z = src.getZ();
		return dest.set(m[0] * x + m[4] * y + m[8] * z, m[1] * x + m[5] * y + m[9] * z, m[2] * x + m[6] * y + m[10] * z);
	}

	/** Full 4x4 inverse in place; a singular matrix is left unchanged. */
	public final Matrix16f inverse()
	{
		// inv receives the adjugate, the transposed cofactors; dividing it by the determinant
		// gives the inverse.
		float[] a = m, inv = new float[16];
		inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
		inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
		inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
		inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
		inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
		inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
		inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
		inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
		inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
		inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
		inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
		inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
		inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
		inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
		inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
		inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
		// Determinant by expansion along the first column of a.
		float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
		// Only an exact zero counts as singular; a nearly singular matrix gives very large
		// elements.
		if(det == 0.0f) return this;
		for(int i = 0; i < 16; i++) m[i] = inv[i] / det;
		return this;
	}

	/** Inverts the upper 3x3 in place, keeping the other elements; a singular 3x3 is left unchanged. */
	public final Matrix16f inverse3x3()
	{
		// The letters name the 3x3 row by row: a b c / d e f / g h i.
		float a = m[0], b = m[4], c = m[8], d = m[1], e = m[5], f = m[9], g = m[2], h = m[6], i = m[10];
		float c00 = e * i - f * h, c01 = c * h - b * i, c02 = b * f - c * e;
		// Expansion along the first column, using the cofactors c00, c01 and c02.
		float det = a * c00 + d * c01 + g * c02;
		if(det == 0.0f) return this;
		m[0] = c00 / det; m[4] = c01 / det; m[8] = c02 / det;
		m[1] = (f * g - d * i) / det; m[5] = (a * i - c * g) / det; m[9] = (c * d - a * f) / det;
		m[2] = (d * h - e * g) / det; m[6] = (b * g - a * h) / det; m[10] = (a * e - b * d) / det;
		return this;
	}

	/** Returns a new matrix, the transpose of the inverse, for normals; this is unchanged. */
	public final Matrix16f inverseTranspose()
	{
		// Works on a clone, so this is unchanged. For a singular matrix the result is this matrix
		// transposed.
		float[] inv = clone().inverse().m;
		Matrix16f result = new Matrix16f();
		// Swapping indices c * 4 + r and r * 4 + c is the transpose.
		for(int r = 0; r < 4; r++)
			for(int c = 0; c < 4; c++) result.m[c * 4 + r] = inv[r * 4 + c];
		return result;
	}

	public final Vector3f copyTranslation(Vector3f dest)
	{
		return dest.set(m[12], m[13], m[14]);
	}

	/** Same as copyTranslation. */
	public final Vector3f copyLocalPosition(Vector3f dest)
	{
		return copyTranslation(dest);
	}

	/** Writes the rotation into dest; scale in the 3x3 is divided out first. */
	public final Quaternion4f copyQuaternion(Quaternion4f dest)
	{
		return dest.fromMatrix(this);
	}

	/** Writes the lengths of the three basis columns, the scale S of T·R·S, into dest. */
	public final Vector3f copyScale3x3(Vector3f dest)
	{
		// Lengths are never negative, so a mirrored axis comes back with positive scale. The
		// column (0, 3, 4) gives 5.
		return dest.set(new Vector3f(m[0], m[1], m[2]).length(), new Vector3f(m[4], m[5], m[6]).length(),
			new Vector3f(m[8], m[9], m[10]).length());
	}

	/** New vector holding the X basis column. */
	public final Vector3f getLeft()
	{
		return new Vector3f(m[0], m[1], m[2]);
	}

	/** New vector holding the Y basis column. */
	public final Vector3f getUp()
	{
		return new Vector3f(m[4], m[5], m[6]);
	}

	/** New vector holding the Z basis column. */
	public final Vector3f getForward()
	{
		return new Vector3f(m[8], m[9], m[10]);
	}

	/** New vector holding the translation. */
	public final Vector3f getPosition()
	{
		return copyTranslation(new Vector3f());
	}

	/** New quaternion holding the rotation. */
	public final Quaternion4f getQuaternion()
	{
		return copyQuaternion(new Quaternion4f());
	}

	/** Returns the matrix as four text rows; prints nothing. */
	public final String print()
	{
		StringBuilder sb = new StringBuilder();
		for(int r = 0; r < 4; r++)
			sb.append(m[r]).append(' ').append(m[4 + r]).append(' ').append(m[8 + r]).append(' ').append(m[12 + r]).append('\n');
		return sb.toString();
	}
}
