/*
 * Lists the joint weights that shape one vertex.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;
import java.rmi.Remote;

public class SkinnedVertex implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;

	public Weight[] weights = null;

	public SkinnedVertex clone()
	{
		SkinnedVertex sv = new SkinnedVertex();
		if(weights != null)
		{
			sv.weights = new Weight[weights.length];
			// The clone gets a new array, but it holds the same Weight objects, so editing one
			// weight changes it in both copies.
			System.arraycopy(weights, 0, sv.weights, 0, weights.length);
		}
		else sv.weights = null;
		
		return sv;
	}
}
