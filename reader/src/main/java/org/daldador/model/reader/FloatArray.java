/*
 * Mutable holder for a float array, exposed through one public field without copies or checks.
 */
package org.daldador.model.reader;

public final class FloatArray
{
	public float[] values;
}
