/*
 * Tracks playback within one Animation: the clip index, the current and next frame, and the blend
 * factor t between them. Callers pass the Animation on every call because the state keeps only
 * indices. setCurrentAnim and seek reset it, updateCurrent advances it by a frame delta, and each
 * of these recomputes next through updateNext.
 */
package org.daldador.model.animation;

import java.io.Serializable;
import java.rmi.Remote;

public class AnimationState implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;

	/**
	 * Blend factor between current and next; transient, so it comes back as 0 after
	 * deserialization.
	 */
	public transient float t = 0.0f;

	protected boolean active = true;
	protected int currentAnim = -1;
	protected int current = -1;
	protected int next = -1;
	
	
	public AnimationState clone()
	{
		AnimationState a = new AnimationState();
		a.active = active;
		a.currentAnim = currentAnim;
		a.current = current;
		a.next = next;
		a.t = t;
		
		return a;
	}

	public synchronized void setCurrentAnim(Animation anim, int index)
	{
		// A null clip or a negative index clears the clip index and leaves the frame fields as
		// they were.
		if ((anim != null) && (index > -1))
		{
			currentAnim = index;
			seek(anim, anim.start);
		}
		else 
		{
			currentAnim = -1;
		}
	}

	public synchronized void setActive(boolean state)
	{
		active = state;
	}

	public synchronized void seek(Animation anim, int frame)
	{
		if(frame < anim.start || frame > anim.end)
			frame = anim.start;

		current = frame;

		updateNext(anim);

		t = 0.0f;

		setActive(true);
	}

	/**
	 * Example: start=10, end=19, current=18, delta=3 gives offset 11 and length 10. With loop -1
	 * the frame becomes 11; with loop 15 the offset becomes 6, the loop length is 5, and the frame
	 * becomes 16.
	 */
	public synchronized void updateCurrent(Animation anim, int delta)
	{
		if(anim.end == anim.start)
		{
			current = anim.start;
			setActive(false);
			return;
		}
		else
		{
			// add the delta to the offset of the current frame
			delta = delta + current - anim.start;

			int length = anim.end - anim.start + 1;
			
			if(delta >= length)
			{
				// A one-frame clip took the earlier branch, so length is at least 2 here.
				if(anim.loop == -1)
					current = anim.start + (delta % length);
				else if(anim.loop == anim.end)
				{
					current = anim.end;
					setActive(false);
				}
				else
				{
					delta = delta + (anim.start - anim.loop);
					length = anim.end - anim.loop + 1;
					current = anim.loop + (delta % length);
				}
			}
			else
				current = anim.start + delta;
		}

		updateNext(anim);
	}

	/**
	 * With start=10, end=20 and current=20, (21 % 21) is 0, so next becomes loop, or stays on
	 * current when loop is -1.
	 */
	protected synchronized void updateNext(Animation anim)
	{
		if(anim.end == anim.start)
			next = anim.start;
		else
		{
			next = (current + 1) % (anim.end + 1);
			if(next == 0)
			{
				if(anim.loop == -1)
					next = current;
				else
					next = anim.loop;
			}
		}
	}

	public int getNext()
	{
		return next;
	}

	public int getCurrent()
	{
		return current;
	}

	public boolean isActive()
	{
		return active;
	}

	public int getCurrentAnim()
	{
		return currentAnim;
	}
}
