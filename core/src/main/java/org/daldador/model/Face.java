package org.daldador.model;

import java.io.Serializable;
import java.rmi.Remote;

public class Face implements Serializable, Cloneable, Remote {

	private static final long serialVersionUID = 259L;

	/** Array of 3 integers corresponding to vector(in Mesh) indices for vertices. */
	public int[] vertexId = null;
	/** (optional)<br> Array of 3 integers corresponding to vector(in Mesh) indices for textures. */
	public int[] texCoordsId = null;
	/** (Optional)<br> Array of 3 integers corresponding to vector(in Mesh) indices for normals. */
	public int[] normalId = null;

	public Face() {
		this(false, false);
	}

	public Face(boolean withTexCoords, boolean withNormals) {
		vertexId = new int[3];
		if(withTexCoords) texCoordsId = new int[3];
		else texCoordsId = null;
		if(withNormals) normalId = new int[3];
		else normalId = null;
	}

	@Override
	public Face clone() {
		// The copy starts with a fresh vertexId array and no texture or normal arrays.
		Face result = new Face(false, false);

		//vertexId
		if(vertexId != null) {
			result.vertexId[0] = vertexId[0];
			result.vertexId[1] = vertexId[1];
			result.vertexId[2] = vertexId[2];
		}
		else result.vertexId = null;

		//texCoordsId
		if(texCoordsId == vertexId) result.texCoordsId = result.vertexId;
		else if(texCoordsId != null) {
			result.texCoordsId = new int[3];
			result.texCoordsId[0] = texCoordsId[0];
			result.texCoordsId[1] = texCoordsId[1];
			result.texCoordsId[2] = texCoordsId[2];
		}
		else result.texCoordsId = null;

		//normalId
		if(normalId == vertexId) result.normalId = result.vertexId;
		else if(normalId == texCoordsId) result.normalId = result.texCoordsId;
		else if(normalId != null) {
			result.normalId = new int[3];
			result.normalId[0] = normalId[0];
			result.normalId[1] = normalId[1];
			result.normalId[2] = normalId[2];
		}
		else result.normalId = null;

		return result;
	}

}
