/*
 * Holds a texture coordinate, a firstWeight start index and a weightCount.
 */
package org.daldador.model.reader;

import org.daldador.math.Vector2f;

public final class Md5Vertex {
	Vector2f texCoord;
	public int firstWeight;
	public int weightCount;

	Md5Vertex() {
	}
}
