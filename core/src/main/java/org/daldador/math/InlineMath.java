/*
 * Float versions of java.lang.Math functions; sqrt and the trigonometric functions compute in
 * double and narrow the result to float.
 */
package org.daldador.math;

/**
 * Float versions of java.lang.Math functions; angles in radians.
 */
public final class InlineMath
{
	public static float sqrt(float a) { return (float) Math.sqrt(a); }
	public static float sin(float a) { return (float) Math.sin(a); }
	public static float tan(float a) { return (float) Math.tan(a); }
	public static float atan(float a) { return (float) Math.atan(a); }
	public static float abs(float a) { return Math.abs(a); }
	public static float max(float a, float b) { return Math.max(a, b); }
	public static int max(int a, int b) { return Math.max(a, b); }
	/**
	 * The factor pi/180 is rounded to float once, so 180 degrees gives about 3.14159.
	 */
	public static float toRadians(float degrees) { return degrees * (float) (Math.PI / 180.0); }

	private InlineMath() {}
}
