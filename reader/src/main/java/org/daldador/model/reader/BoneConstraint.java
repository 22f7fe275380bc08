package org.daldador.model.reader;

/**
 * table is null and index 0 until assigned.
 */
final class BoneConstraint {
	AnimationData table;
	int index;
}
