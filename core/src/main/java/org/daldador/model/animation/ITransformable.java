/*
 * Exposes a Transform for objects that can be placed or animated.
 */
package org.daldador.model.animation;

public interface ITransformable
{
	Transform getTransform();
}
