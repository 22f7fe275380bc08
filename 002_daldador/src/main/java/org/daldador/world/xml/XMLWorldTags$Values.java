package org.daldador.world.xml;

/**
 * Values of the rot type attribute; unknown values make valueOf throw and the rot element is
 * skipped.
 */
public enum XMLWorldTags$Values
{
	vector,
	quaternion,
	eulerangles_radian, eulerangles_degree,
	axisangle_radian, axisangle_degree
}
