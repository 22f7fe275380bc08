package org.daldador.world;

import org.daldador.model.Model;

/**
 * ModelInstance
 * => A named placement of a library model
 */
public class ModelInstance
{
	/**
	 * How the instance holds its model.
	 */
	public enum InstanceType
	{
		/** The instance holds its own copy of the model, so its transform and animation settings
		 * do not change the library model or other instances. */
		COPY
	}
	
	public final String instanceName;
	public final InstanceType instanceType;
	private final Model model;
	
	
	public ModelInstance(String instanceName, Model model, InstanceType instanceType)
	{
		this.instanceName = instanceName;
		this.instanceType = instanceType;
		// The model is cloned whatever instanceType holds, and a null model throws
		// NullPointerException here.
		this.model = model.clone();
	}
	
	
	public Model getModel()
	{
		return model;
	}
}
