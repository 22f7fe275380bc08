/*
 * Holds a matrix, a pivot vector and a parent index that is -1 until assigned.
 */
package org.daldador.model.reader;

import org.daldador.math.Matrix16f;
import org.daldador.math.Vector3f;

public final class Placement {

	public Matrix16f matrix;
	public Vector3f pivot;
	public int parentIndex = -1;
}
