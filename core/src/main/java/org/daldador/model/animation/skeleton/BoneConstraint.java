/*
 * Hook that adjusts a bone against its parent; the relative variant does nothing.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;

public interface BoneConstraint
{
    void apply(Bone parentBone);


    class BoneRelativeConstraint implements BoneConstraint, Serializable
    {
        public void apply(Bone parentBone) { }
    }

}
