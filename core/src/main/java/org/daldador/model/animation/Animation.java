/*
 * Describes one animation clip: an inclusive frame range start..end, a loop frame and a playback
 * rate, which AnimationState reads when it steps and wraps frames.
 */
package org.daldador.model.animation;

import java.io.Serializable;
import java.rmi.Remote;

public class Animation implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;

	public String name;
	public AnimationType type;
	public int start = -1;
	public int end = -1;
	/**
	 * -1 wraps back to start; a value equal to end holds the last frame and stops; any other value
	 * replays loop..end.
	 */
	public int loop = -1;
	public int fps = 0;

	
	public final String toString()
	{
		if (name == null) return "";
			
		return name;
	}

	public Animation clone()
	{
		Animation animation = new Animation();
		animation.name = name;
		animation.type = type;
		animation.start = start;
		animation.end = end;
		animation.loop = loop;
		animation.fps = fps;

		return animation;
	}
	
	public enum AnimationType
	{
		KeyFrame,
		KeyFrame_Md3,
		Skeleton,
		Plugin
	}
}
