/*
 * Records, for one model in an instance's hierarchy, the selected animation index and whether it
 * is playing.
 */
package org.daldador.world.xml;

/**
 * XMLAnimationSettings
 * => Animation settings of one model
 */
public class XMLAnimationSettings
{
	public String modelName;
	public int animationId;
	public boolean animationActive;


	public XMLAnimationSettings()
	{
		// Defaults are no model, index -1 and inactive; an index of -1 fails the range check in
		// applyTransformAndAnimations and is only logged.
		this(null, -1, false);
	}
	
	public XMLAnimationSettings(String modelName, int animationId, boolean animationActive)
	{
		this.modelName          = modelName;
		this.animationId        = animationId;
		this.animationActive    = animationActive;
	}
}
