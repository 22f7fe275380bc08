/*
 * Serializable description of one placed model: instance name and type, model name, an optional
 * transform and per-model animation settings. createFrom captures these from a live ModelInstance,
 * taking the root model's first frame and walking its links for animation state. To rebuild,
 * loadModel must first put the model into the world, after which createInstance builds a
 * ModelInstance and applies the stored transform and animations. Both steps find the model by
 * name, in the XMLModelLibrary and in the world's model library.
 */
package org.daldador.world.xml;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Vector;

import org.daldador.io.log.DebugOutput;
import org.daldador.model.Model;
import org.daldador.model.ModelLibrary;
import org.daldador.model.animation.Transform;
import org.daldador.model.util.AnimationUtil;
import org.daldador.model.util.FastVector;
import org.daldador.model.util.SearchUtil;
import org.daldador.model.xml.XMLModel;
import org.daldador.model.xml.XMLModelLibrary;
import org.daldador.world.ModelInstance;
import org.daldador.world.ModelInstance.InstanceType;
import org.daldador.world.World;

/**
 * XMLModelInstance
 * => ModelInstance
 * => Model
 */
public class XMLModelInstance implements Serializable
{
	private static final long serialVersionUID = 259L;
	  
	public final String instanceName;
	public final InstanceType instanceType;
	  
	public final String modelName;
	/**
	 * Null means no transform is saved or applied; otherwise it replaces the root model's single
	 * frame when an instance is created.
	 */
	public Transform transform = null;
	/**
	 * Filled in preorder by collectAnimationSettings, so a model's entry precedes those of its
	 * linked models.
	 */
	public Vector<XMLAnimationSettings> animations;// XMLAnimationSettings

	/**
	 * Create an XMLModelInstance from a ModelInstance
	 */
	public static XMLModelInstance createFrom(ModelInstance modelInstance)
	{
		Model model = modelInstance.getModel();
		XMLModelInstance xmlModelInstance = new XMLModelInstance(modelInstance.instanceName, model.name, modelInstance.instanceType);

		// Transform
		if(model.frames != null && model.frames.size() > 0)
			xmlModelInstance.transform = model.frames.get(0);

		// Animations
		collectAnimationSettings(xmlModelInstance, model);
		
		return xmlModelInstance;
	}
	
	/**
	 * Walks the model and, recursively, every linked model, recording one entry per model that has
	 * an animState.
	 */
	private static void collectAnimationSettings(XMLModelInstance xmlModelInstance, Model model)
	{
		// Models without animState add no entry, but their links are still visited.
		if(model.animState != null)
		{
			XMLAnimationSettings xmlAnimationSettings = new XMLAnimationSettings();
			xmlAnimationSettings.modelName = model.name;
			xmlAnimationSettings.animationId = model.animState.getCurrentAnim();
			xmlAnimationSettings.animationActive = model.animState.isActive();
			xmlModelInstance.animations.add(xmlAnimationSettings);
		}

		for(Iterator iterator=model.links.iterator(); iterator.hasNext(); )
		{
			Model linkedModel = (Model)iterator.next();
			collectAnimationSettings(xmlModelInstance, linkedModel);
		}
	}
	
	public XMLModelInstance(String instanceName, String modelName, InstanceType instanceType)
	{
		this.instanceName   = instanceName;
		this.instanceType   = instanceType;
		this.modelName      = modelName;
		this.animations     = new Vector<XMLAnimationSettings>();
	}

	public final String toString() {return instanceName;}
	

	/**
	 * loadModel
	 * => loadModel: XMLModelLibrary search
	 * => loadModel: XMLModel load
	 */
	public void loadModel(World world, XMLModelLibrary xmlModelLibrary) throws IOException
	{
		// search returns null for a model missing from the library; the overload below reports it.
		loadModel(world, xmlModelLibrary.search(modelName));
	}
	public void loadModel(World world, XMLModel xmlModel) throws IOException
	{
		// The already-loaded check comes before the null check, so a model already in the world
		// succeeds even when xmlModel is null.
		Model model = world.settings.models.getModel(modelName);
		if(model != null)
			// already loaded
			return;
		
		if(xmlModel == null)
			throw new IOException("Model not found in the model library: " + modelName);
		// The model is read through the world's media manager and then passed, with its reader
		// settings, to the world's model library.
		model = xmlModel.load(world.medias);
		world.settings.models.addModel(model, xmlModel.settings);
	}


	/**
	 * createInstance
	 * => createInstance: XMLModelLibrary search
	 * => createInstance: XMLModel
	 */
	public ModelInstance createInstance(ModelLibrary modelLibrary, XMLModelLibrary xmlModelLibrary)
	{
		// Reuses this instance's stored type.
		return createInstance(modelLibrary, xmlModelLibrary.search(modelName), instanceType);
	}
	public ModelInstance createInstance(ModelLibrary modelLibrary, XMLModel xmlModel, InstanceType instanceType)
	{
		// The given XMLModel must carry exactly this instance's modelName; a null or mismatched
		// one is rejected before any lookup.
		if(xmlModel == null || !xmlModel.name.equals(modelName))
			throw new InvalidParameterException("Wrong XMLModel parameter: " + xmlModel);
			
		// Returns null instead of loading when the model is absent, so loadModel has to run first.
		Model model = modelLibrary.getModel(modelName);
		if(model == null)
		{
			DebugOutput.println("Model not loaded, try to use XMLModelInstance.loadModel.");
			return null;
		}
		
		// The instanceType argument is used, not the field, so this overload can build an instance
		// of another type.
		ModelInstance modelInstance = new ModelInstance(instanceName, model, instanceType);
		applyTransformAndAnimations(modelInstance);
		
		return modelInstance;
	}
	// Apply transform and animation settings
	private void applyTransformAndAnimations(ModelInstance modelInstance)
	{
		Model model = modelInstance.getModel();
		Model iterModel = model;

		// Transform
		if(this.transform != null)
		{
			// A clone is installed, so the stored transform object itself is not placed in the
			// model's frames.
			Transform transform = this.transform.clone();
			// Only the root model receives the transform: a missing frame list becomes a new
			// one-element list, and a single existing frame is replaced.
			if(iterModel.frames == null)
			{
				iterModel.frames = new FastVector(1);
				iterModel.frames.add(transform);
			}
			else if(iterModel.frames.size() == 1)
				iterModel.frames.set(0, transform);
			else
				throw new UnsupportedOperationException("Something not yet implemented in WMLModelInstance, please contact support.");
		}
		
		// Animation
		for(XMLAnimationSettings animation : animations)
		{
			boolean success = false;
			// Each entry is located by name anywhere under the root model through
			// SearchUtil.getModel.
			iterModel = SearchUtil.getModel(model, animation.modelName);
			if(iterModel != null && iterModel.animState != null)
			{
				// The index must lie in 0 to animations.size()-1. With three animations, ids 0, 1
				// and 2 apply, while 3 or -1 is logged as a failure and the loop goes on.
				if(animation.animationId >= 0 && animation.animationId < iterModel.animations.size())
				{
					AnimationUtil.selectAnimation(iterModel, animation.animationId);
					iterModel.animState.setActive(animation.animationActive);
					success = true;
				}
			}
			if(!success)
			{	
				DebugOutput.printf("Fail to apply animation settings to '%s'\n", new Object[]{animation.modelName});
			}
		}

	}
}
