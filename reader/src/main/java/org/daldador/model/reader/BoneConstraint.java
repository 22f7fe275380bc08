package org.daldador.model.reader;

/**
 * scene is null and index 0 until assigned.
 */
final class BoneConstraint {
	AnimationData scene;
	int index;
}
