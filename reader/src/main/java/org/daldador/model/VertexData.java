package org.daldador.model;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;

/**
 * The vertex arrays a reader collects before GeometryIndexed.fillGeometry hands them to a Mesh.
 */
public class VertexData
{
	/**
	 * ChunkBuilder fills positions and, when UVs exist, texCoords. It never sets normals.
	 */
	public Vector3f[] positions;
	public Vector2f[] texCoords;
	public Vector3f[] normals;
}
