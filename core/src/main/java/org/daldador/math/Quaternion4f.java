package org.daldador.math;

import java.io.Serializable;

/**
 * Rotation quaternion (x, y, z, w) with w the scalar part; identity by default. Operations change
 * the quaternion in place and return it. Rotations follow the right-hand rule, angles in radians.
 */
public class Quaternion4f implements Serializable
{
	private static final long serialVersionUID = 259L;

	/**
	 * w = 1 makes a new quaternion the identity rotation.
	 */
	private float x, y, z, w = 1.0f;


	public Quaternion4f()
	{}

	public Quaternion4f(float x, float y, float z, float w)
	{
		set(x, y, z, w);
	}

	public final float getX() { return x; }
	public final float getY() { return y; }
	public final float getZ() { return z; }
	public final float getW() { return w; }

	public final Quaternion4f set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public final Quaternion4f copyFrom(Quaternion4f q)
	{
		return set(q.x, q.y, q.z, q.w);
	}

	public final Quaternion4f setIdentity()
	{
		return set(0.0f, 0.0f, 0.0f, 1.0f);
	}

	/** True for the identity rotation, w = 1 or -1. */
	public final boolean isUnit()
	{
		// Exact comparison only. -1 counts because q and -q give the same rotation.
		return x == 0.0f && y == 0.0f && z == 0.0f && Math.abs(w) == 1.0f;
	}

	/** Rotation by rad about axis; the axis need not have length 1 and is not changed. A zero axis gives identity. */
	public final Quaternion4f fromAxisAngle(Vector3f axis, float rad)
	{
		float l = axis.length();
		if(l == 0.0f) return setIdentity();
		// Dividing by l makes the axis unit length. Axis (0, 0, 2) with rad π gives (0, 0, 1,
		// about 0).
		float s = (float) Math.sin(rad / 2.0) / l;
		return set(axis.getX() * s, axis.getY() * s, axis.getZ() * s, (float) Math.cos(rad / 2.0));
	}

	/** Rotates about X first, then Y, then Z when applied to a point (q = qz·qy·qx). */
	public final Quaternion4f fromEulerAngles(float ax, float ay, float az)
	{
		// Each angle contributes its half-angle sine and cosine, computed in double.
		double cx = Math.cos(ax / 2.0), sx = Math.sin(ax / 2.0);
		double cy = Math.cos(ay / 2.0), sy = Math.sin(ay / 2.0);
		double cz = Math.cos(az / 2.0), sz = Math.sin(az / 2.0);
		return set((float) (sx * cy * cz - cx * sy * sz), (float) (cx * sy * cz + sx * cy * sz),
			(float) (cx * cy * sz - sx * sy * cz), (float) (cx * cy * cz + sx * sy * sz));
	}

	/** Rotation of the upper 3x3; scale in it is divided out first. */
	public final Quaternion4f fromMatrix(Matrix16f matrix)
	{
		float[] m = matrix.m;
		// Column lengths are the scale; a uniform scale of 2 gives 2 for each.
		float l0 = len(m[0], m[1], m[2]), l1 = len(m[4], m[5], m[6]), l2 = len(m[8], m[9], m[10]);
		// rc = row r, column c of the unscaled rotation
		float r00 = m[0] / l0, r10 = m[1] / l0, r20 = m[2] / l0;
		float r01 = m[4] / l1, r11 = m[5] / l1, r21 = m[6] / l1;
		float r02 = m[8] / l2, r12 = m[9] / l2, r22 = m[10] / l2;
		// Each branch divides by the largest of the four candidates, so s stays far from 0 and
		// precision holds.
		float trace = r00 + r11 + r22;
		if(trace > 0.0f)
		{
			// For identity, trace 3 gives s = 4 and w = 1.
			float s = (float) Math.sqrt(trace + 1.0f) * 2.0f;
			set((r21 - r12) / s, (r02 - r20) / s, (r10 - r01) / s, s / 4.0f);
		}
		else if(r00 > r11 && r00 > r22)
		{
			float s = (float) Math.sqrt(1.0f + r00 - r11 - r22) * 2.0f;
			set(s / 4.0f, (r01 + r10) / s, (r02 + r20) / s, (r21 - r12) / s);
		}
		else if(r11 > r22)
		{
			float s = (float) Math.sqrt(1.0f + r11 - r00 - r22) * 2.0f;
			set((r01 + r10) / s, s / 4.0f, (r12 + r21) / s, (r02 - r20) / s);
		}
		else
		{
			float s = (float) Math.sqrt(1.0f + r22 - r00 - r11) * 2.0f;
			set((r02 + r20) / s, (r12 + r21) / s, s / 4.0f, (r10 - r01) / s);
		}
		return this;
	}

	/** Writes the rotation into all of dest: no translation, m[15] = 1. */
	public final Matrix16f createMatrix(Matrix16f dest)
	{
		// setRotation keeps the elements outside the 3x3, so identity first clears the translation
		// and the bottom row.
		dest.setIdentity();
		return dest.setRotation(this);
	}

	/** this = this·q (Hamilton product), so q applies first to a rotated point. */
	public final Quaternion4f multiply(Quaternion4f q)
	{
		// All arguments are computed before set writes, so q may be this.
		return set(w * q.x + x * q.w + y * q.z - z * q.y, w * q.y - x * q.z + y * q.w + z * q.x,
			w * q.z + x * q.y - y * q.x + z * q.w, w * q.w - x * q.x - y * q.y - z * q.z);
	}

	/** Rotates src into dest and returns dest; dest may be src. */
	public final Vector3f rotate(Vector3f dest, Vector3f src)
	{
		// Locals hold src, so dest may be src. tx, ty, tz hold 2(u×v).
		float vx = src.getX(), vy = src.getY(), vz = src.getZ();
		// v' = v + 2w(u×v) + 2u×(u×v), with u = (x, y, z)
		float tx = 2.0f * (y * vz - z * vy), ty = 2.0f * (z * vx - x * vz), tz = 2.0f * (x * vy - y * vx);
		return dest.set(vx + w * tx + y * tz - z * ty, vy + w * ty + z * tx - x * tz, vz + w * tz + x * ty - y * tx);
	}

	/** Spherical interpolation from a (t = 0) to b (t = 1) along the shorter path; a or b may be this. */
	public final Quaternion4f slerp(Quaternion4f a, Quaternion4f b, float t)
	{
		// Copies b, so negating it leaves the caller's b unchanged and b may be this.
		float bx = b.x, by = b.y, bz = b.z, bw = b.w;
		float cos = a.x * bx + a.y * by + a.z * bz + a.w * bw;
		// q and -q are the same rotation; flipping b makes the arc between them the shorter one.
		if(cos < 0.0f)
		{
			cos = -cos;
			bx = -bx; by = -by; bz = -bz; bw = -bw;
		}
		float ka, kb;
		// Above 0.9995 the angle is under about 1.8°.
		if(cos > 0.9995f)
		{
			// Nearly equal: linear interpolation, normalized below, avoids dividing by sin ≈ 0.
			ka = 1.0f - t;
			kb = t;
		}
		else
		{
			double angle = Math.acos(cos), sin = Math.sin(angle);
			ka = (float) (Math.sin((1.0f - t) * angle) / sin);
			kb = (float) (Math.sin(t * angle) / sin);
		}
		set(a.x * ka + bx * kb, a.y * ka + by * kb, a.z * ka + bz * kb, a.w * ka + bw * kb);
		// Normalizes the result; a zero sum is returned as it is.
		float l = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		return l == 0.0f ? this : set(x / l, y / l, z / l, w / l);
	}

	private static float len(float a, float b, float c)
	{
		return (float) Math.sqrt(a * a + b * b + c * c);
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
