/*
 * Model plugin that recomputes the skeleton and skinned meshes while the model is animating.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;
import java.rmi.Remote;

import org.daldador.model.IModelPlugin;
import org.daldador.model.Model;
import org.daldador.model.animation.AnimationState;

public class SkeletonPlugin implements Serializable, Cloneable, Remote, IModelPlugin
{
	private static final long serialVersionUID = 259L;

	private final Model model;
	private transient int lastCurrentAnim;
	private transient int lastCurrent;
	private transient int lastNext;

	
	public SkeletonPlugin(Model model)
	{
		this.model = model;
		this.lastCurrentAnim = -1;
		this.lastCurrent = -1;
		this.lastNext = -1;
	}
	
	public SkeletonPlugin clone()
	{
		return new SkeletonPlugin(model);
	}
	
    public boolean isMeshPlugin()
    {
        return true;
    }

    public boolean updateModel(Model model)
    {
        AnimationState animState = model.animState;
        // Skips all work when the clip, frames and next frame match the recorded last values and t
        // is 0; otherwise it returns true when computeModel reports any change.
        if(animState != null && lastCurrentAnim == animState.getCurrentAnim() &&
           lastCurrent == animState.getCurrent() &&
           lastNext == animState.getNext() &&
           animState.t == 0) return false;

        model.skeleton.computeSkeleton(model);
        int modifications = model.skeleton.computeModel(model);
        if(modifications > 0)
        {
            return true;
        }

        return false;
    }
}
