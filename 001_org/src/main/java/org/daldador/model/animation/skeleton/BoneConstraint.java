package org.daldador.model.animation.skeleton;

/**
 * Applied to a bone relative to its parent; BoneRelativeConstraint does nothing.
 */
public interface BoneConstraint
{
    void apply(Bone parentBone);


    class BoneRelativeConstraint implements BoneConstraint
    {
        public void apply(Bone parentBone) { }
    }

}
