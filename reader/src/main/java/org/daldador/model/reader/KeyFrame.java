package org.daldador.model.reader;

import org.daldador.math.Vector3f;
import org.daldador.model.animation.Transform;

/**
 * One key. time is in the key times' unit. angles holds raw heading, pitch and bank until
 * fromSamples turns them into a rotation.
 */
final class KeyFrame {
	float time;
	/**
	 * Never reassigned: setTransform writes into this instance, so holders of this reference see
	 * each update.
	 */
	Transform transform = new Transform();
	/**
	 * Null unless an angle channel set it.
	 */
	Vector3f angles;
	
	/**
     * Sets the transform of this keyframe.
     * 
     * Copies in the values from the given transform, so that the transform is separate but identical.
     * A null transform resets this keyframe's transform to zero.
     * 
     * @param t the transform to copy from, used as input parameters.
     */
	public final void setTransform(Transform t) {
		if (t == null) this.transform.zero();
		else this.transform.copyFrom(t);
	}
}
