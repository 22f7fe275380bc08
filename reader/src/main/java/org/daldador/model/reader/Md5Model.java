/*
 * Holds joint and mesh arrays, both null until assigned; only same-package code can construct it.
 */
package org.daldador.model.reader;

import org.daldador.model.animation.skeleton.Joint;

public final class Md5Model {
	public Joint[] joints = null;
	public Md5Mesh[] meshes = null;
	
	Md5Model() {}
}
