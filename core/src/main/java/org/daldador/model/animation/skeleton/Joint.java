/*
 * Adds a parent joint index to Transform. The Joint overloads of copyFrom, interpolate and concat
 * keep parent in step: copy takes it from the source, interpolate takes it from the first pose,
 * and concat leaves it unchanged.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;
import java.rmi.Remote;

import org.daldador.model.animation.Transform;

public class Joint extends Transform implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;

	public int parent = -1;
	
	public Joint clone()
	{
		Joint j = new Joint();
		j.copyFrom(this);

		return j;
	}
	
	public Joint copyFrom(Joint src)
	{
		super.copyFrom(src);
		this.parent = src.parent;

		return this;
	}

	public Joint interpolate(Joint from, Joint to, float t)
	{
		super.interpolate(from, to, t);
		parent = from.parent;

		return this;
	}

	public Joint concat(Joint joint)
	{
		super.concat(joint);

		return this;
	}

}
