package org.daldador.model.util;

import java.util.Vector;

import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Transform;

public final class AnimationUtil
{
	private AnimationUtil()
	{
	}
	
	
	public static Animation getCurrentAnimation(Model model)
	{
		if(isCurrentAnimValid(model))
		{
			return model.animations.get(model.animState.getCurrentAnim());
		}
		return null;
	}
	
	/**
	 * False when there is no anim state or the index is outside [0, animations.size()).
	 */
	public static boolean isCurrentAnimValid(Model model)
	{
		if(model.animState == null 
		|| model.animState.getCurrentAnim() < 0
		|| model.animState.getCurrentAnim() >= model.animations.size())
			return false;
		return true;
	}
	
	
	/**
	 * An index of -1 clears the current animation, if the model has an anim state; any other index
	 * must be valid, or Vector.get throws.
	 */
	public static void selectAnimation(Model model, int animIndex)
	{
		if(animIndex == -1)
		{
			if(model.animState != null)
				model.animState.setCurrentAnim(null, -1);
		}
		else
		{
			Animation anim = model.animations.get(animIndex);
			model.animState.setCurrentAnim(anim, animIndex);
		}
		model.modelUpdated();
	}
	
	
	protected static boolean hasAnimDatas(Model model)
	{
		if(model.animations == null
		&& model.animState == null)
			return false;
		return true;
	}
	
	
	/**
	 * Checks this model and its direct links only, one level deep.
	 */
	protected static boolean hasAnimDatasRec(Model model)
	{
		if(hasAnimDatas(model))
			return true;
		for (Model link : model.links)
			if(hasAnimDatas(link))
				return true;
		return false;
	}
	
	
	/**
	 * MD3 model only is supported.
	 */
	public static boolean hasMD3AnimDatasRec(Model model)
	{
		if(hasMD3AnimDatas(model))
			return true;
		for (Model link : model.links)
			if(hasMD3AnimDatasRec(link))
				return true;
		return false;
	}

	/**
	 * MD3 model only is supported.
	 */
	public static boolean hasMD3AnimDatas(Model model)
	{
		for (Animation anim : model.animations)
			if(anim.type == Animation.AnimationType.KeyFrame_Md3)
				return true;
		return false;
	}
	
	
	/**
	 * Remove animations.<br>
	 * All meshes are suposed to have only one animation, so the animation's
	 * frames are removed from all meshes frames.
	 * 
	 * @throws UnsupportedOperationException if animations overlap
	 */
	public static boolean removeAnimations(Model model, Animation[] animations) throws UnsupportedOperationException
	{
		//Find animations indices
		Vector<Integer> removedAnims = new Vector<Integer>(animations.length);
		for (Animation animToRemove : animations)
		{
			int index = model.animations.indexOf(animToRemove);
			if(index >= 0)
				removedAnims.add(index);
		}
		
		//Get current animation
		Animation currentAnim = getCurrentAnimation(model);
		
		//Remove frames from models
		for (int index : removedAnims)
		{
			// Indices were gathered before any removal; the animations themselves are removed only
			// after all frames are gone, so these indices stay valid.
			Animation animToRemove = model.animations.get(index);
			
			//Remove frames
			int start = animToRemove.start;
			int end = animToRemove.end;
			int offset = end - start + 1;
			// A single frame is treated as a static transform and kept.
			if(model.frames != null && model.frames.size() > 1)
			{
				// Removing from end down to start keeps lower indices unchanged while deleting.
				for(int i=end; i>=start; --i)
				{
					model.frames.remove(i);
				}
			}
			//Remove from meshes
			for (Mesh mesh : model.meshes)
			{
				removeMeshFrameRange(mesh, start, end);
			}
			
			//Update anims (paralell translate), supposed sorted anims array
			for(int i=0; i<model.animations.size(); ++i)
			{
				if(i != index)
				{
					Animation anim = model.animations.get(i);
					if(anim.start > start)
					{
						if(anim.start <= end)
							throw new UnsupportedOperationException(
								new StringBuilder()
								.append("Animation overlap not supported: ")
								.append("(").append(start).append(", ").append(end).append(") ")
								.append("and ")
								.append("(").append(anim.start).append(", ").append(anim.end).append(")")
								.toString()
							);
						
						anim.start -= offset;//start anim parallel translate
						anim.end -= offset; //end anim parallel translate
					}
				}
			}
		}
		
		//Remove animations
		for (Animation animToRemove : animations)
		{
			model.animations.remove(animToRemove);
		}
		
		//Trim anims array
		model.animations.trimToSize();
		//Restor current animation
		int currentAnimIndex = -1;
		// The previous current animation is selected again by its new index, or cleared if it was
		// removed.
		if((currentAnimIndex = model.animations.indexOf(currentAnim)) >= 0)
			AnimationUtil.selectAnimation(model, currentAnimIndex);
		else
			AnimationUtil.selectAnimation(model, -1);
		
		return true;
	}

	private static void removeMeshFrameRange(Mesh mesh, int start, int end)
	{
		if(mesh.type == Mesh.MeshType.FRAMES)
		{
			for(int i=end; i>=start; --i)
			{
				mesh.childs.remove(i);
			}
		}
		else for (Mesh child : mesh.childs)
		{
			removeMeshFrameRange(child, start, end);
		}
	}
	
	
	/**
	 * Select the current animation and remove others.<br>
	 * All meshes are suposed to have only one animation, so the animation's
	 * frames are kept in all meshes frames (all others are removed).
	 */
	public static boolean removeUnusedAnimation(Model model)
	{
		int currentAnimIndex = (model.animState == null ? -1 : model.animState.getCurrentAnim());
		if(currentAnimIndex >= 0)
		{
			//Keep only the current anim
			Animation currentAnim = model.animations.get(currentAnimIndex);
			// Shrinks the list to one slot, then puts the current animation there at index 0.
			model.animations.setSize(1);
			model.animations.set(0, currentAnim);
			
			//Remove frames from models
			int start = currentAnim.start;
			int end = currentAnim.end;
			if(model.frames != null && model.frames.size() > 1)
			{
				{
					//Remove frames[end + 1, model.frames.size)
					int length = model.frames.size();
					// The tail is removed before the head, so that start and end still point at
					// the original frames.
					for(int i=length - 1; i>end; --i)
					{
						model.frames.remove(i);
					}
				}
				{
					//Remove frames[0, start - 1]
					for(int i=start - 1; i>=0; --i)
					{
						model.frames.remove(i);
					}
				}
			}
			//Remove from meshes
			for (Mesh mesh : model.meshes)
			{
				keepMeshFrameRange(mesh, start, end);
			}

			currentAnim.start = 0;
			currentAnim.end -= start;
			selectAnimation(model, 0);
		}
		else
		{
			model.animations = new FastVector<Animation>(0);
			//Remove frames from models
			if(model.frames != null && model.frames.size() > 1)
			{
				model.frames.setSize(1);
			}
		}

		for (Model link : model.links)
		{
			removeUnusedAnimation(link);
		}
		return true;
	}


	private static void keepMeshFrameRange(Mesh mesh, int start, int end)
	{
		if(mesh.type == Mesh.MeshType.FRAMES)
		{
			//Remove mesh.childs frames[end + 1, mesh.childs.size)
			int length = mesh.childs.size();
			for(int i=length - 1; i>end; --i)
			{
				mesh.childs.remove(i);
			}
			
			//Remove mesh.childs frames[0, start - 1]
			for(int i=start - 1; i>=0; --i)
			{
				mesh.childs.remove(i);
			}
		}
		else for (Mesh child : mesh.childs)
		{
			keepMeshFrameRange(child, start, end);
		}
	}
	
	
	/**
	 * Freezes the current pose into static data: MD3 links take the interpolated transform, and
	 * frame meshes take the current frame, then all animation data is dropped, recursively.
	 */
	public static boolean removeAnimation(Model model)
	{
		boolean updated = false;
		
		//Compute md3 animated current frame
		Animation anim = AnimationUtil.getCurrentAnimation(model);
		boolean animated = AnimationUtil.hasAnimDatas(model);
		boolean md3 = (anim == null ? false : anim.type == Animation.AnimationType.KeyFrame_Md3);
		if(animated && md3)
		{
			for (Model link : model.links)
			{
				// Each link keeps its own interpolated pose.
				Transform transform = new Transform();
				transform.interpolate(
					link.frames.get(model.animState.getCurrent()),
					link.frames.get(model.animState.getNext()),
					model.animState.t
				);
				link.frames.clear();
				link.frames.add(transform);
				link.frames.trimToSize();
			}
		}
		
		//Bake transform
		Transform transform = new Transform();
		model.copyTransform(transform);
		if(transform.hasMatrix())
		{
			model.frames.clear();
			model.frames.add(transform);
			model.frames.trimToSize();
			updated = true;
		}
		//Bake mesh frame animations
		for (Mesh mesh : model.meshes)
		{
			updated |= bakeMeshAnimation(model, mesh);
		}
		//Bake animations
		model.animations.clear();
		model.animations.trimToSize();
		model.animState = null;
		
		//Recurse
		for (Model link : model.links)
		{
			updated |= removeAnimation(link);
		}
		if(updated)
			model.modelUpdated();
		return updated;
	}


	private static boolean bakeMeshAnimation(Model model, Mesh mesh)
	{
		boolean updated = false;
		
		Transform transform = new Transform();
		mesh.copyTransform(model, transform);
		if(transform.hasMatrix())
		{
			mesh.frames.clear();
			mesh.frames.add(transform);
			mesh.frames.trimToSize();
			updated = true;
		}
		
		//Bake mesh animations
		if(mesh.type == Mesh.MeshType.FRAMES)
		{
			int from = (model.animState == null ? 0 : model.animState.getCurrent());
			int to = (model.animState == null ? 0 : model.animState.getNext());
			float t = (model.animState == null ? 0.0f : model.animState.t);
			
			// Frame indices outside the mesh's child range fall back to frame 0.
			from = (from <= 0 || from >= mesh.childs.size() ? 0 : from);
			to = (to <= 0 || to >= mesh.childs.size() ? 0 : to);
			
			Mesh fromFrame = mesh.childs.get(from);
			Mesh toFrame = mesh.childs.get(to);

			//Create static mesh
			mesh.type = Mesh.MeshType.MESH;
			// The static mesh takes frame 'from' by reference; interpolation below writes toward
			// 'toFrame' through those shared arrays.
			mesh.faces = fromFrame.faces;
			mesh.vertices = fromFrame.vertices;
			mesh.texCoords = fromFrame.texCoords;
			mesh.normals = fromFrame.normals;
			mesh.tangents = fromFrame.tangents;
			mesh.binormals = fromFrame.binormals;
			// Children are cleared here, so the recursion below visits nothing for frame meshes.
			mesh.childs.clear();
			mesh.childs.trimToSize();
			assert fromFrame.frames == null;
			
			//Copy and interpolate new mesh datas
			if(fromFrame != toFrame && t != 0.0f)
			{
				MeshUtil.interpolateDatas(fromFrame, toFrame, t);
			}
			updated = true;
		}
		
		//Recurse
		for (Mesh child : mesh.childs)
		{
			updated |= bakeMeshAnimation(model, child);
		}
		if(updated)
			mesh.meshUpdated();
		return updated;
	}
}
