package org.daldador.model.reader;

import org.daldador.model.Face;

public final class Md5Mesh {
	public String name = null;
	String sourceName = null;
	public Md5Vertex[] polygons = null;
	public Weight[] vertexMaps = null;
	Face[] faces = null;
	
	/**
	 * Package-private: only classes in this package can construct one.
	 */
	Md5Mesh() {}
}
