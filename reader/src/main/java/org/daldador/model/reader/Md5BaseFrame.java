/*
 * Pairs a position vector with an orientation quaternion; both start null.
 */
package org.daldador.model.reader;

import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;

public final class Md5BaseFrame {
	public Vector3f position;
	public Quaternion4f orientation;
}
