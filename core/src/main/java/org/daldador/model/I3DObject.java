/*
 * Joins the transformable and boundable contracts and adds a boolean createTransform.
 */
package org.daldador.model;

import org.daldador.model.animation.ITransformable;
import org.daldador.visibility.IBoundable;

public interface I3DObject extends ITransformable, IBoundable {

	public boolean createTransform();

}
