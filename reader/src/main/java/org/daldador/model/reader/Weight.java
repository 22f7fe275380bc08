package org.daldador.model.reader;

import org.daldador.math.Vector3f;

/**
 * Orders weights by weight value only, not by joint or offset.
 */
public final class Weight implements Comparable
{	
	// Constructor
	Weight() {}
	
	public final int compareTo(Object obj)
	{
		Weight other = (Weight) obj;
		return Float.compare(weight, other.weight);
	}
	
	// Skeletal data
	public int jointIndex = -1;// Joint index
	public float weight = 0;// Joint's weight
	public Vector3f offset = null;// offset to position
}
