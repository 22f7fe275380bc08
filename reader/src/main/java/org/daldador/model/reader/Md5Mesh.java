/*
 * Groups a mesh's name, material name, vertices, weights and faces; every field starts null and
 * only same-package code can construct it.
 */
package org.daldador.model.reader;

import org.daldador.model.Face;

public final class Md5Mesh {
	public String name = null;
	String materialName = null;
	public Md5Vertex[] vertices = null;
	public Weight[] weights = null;
	Face[] faces = null;
	
	Md5Mesh() {}
}
