/*
 * Checks how AnimationState moves through an animation's frame range: seeking outside the range
 * falls back to start, updateCurrent wraps past the end according to loop, and a one-frame
 * animation stops at once.
 */
package org.daldador.model.animation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AnimationStateTest
{
	private static Animation anim(int start, int end, int loop)
	{
		Animation a = new Animation();
		a.start = start;
		a.end = end;
		a.loop = loop;
		return a;
	}

	@Test
	void seekOutsideTheRangeFallsBackToStart()
	{
		Animation a = anim(2, 6, -1);
		AnimationState state = new AnimationState();
		state.setCurrentAnim(a, 0);
		// Frame 9 lies outside 2..6, so the state restarts at 2 with next 3.
		state.seek(a, 9);
		assertEquals(2, state.getCurrent());
		assertEquals(3, state.getNext());
		assertTrue(state.isActive());
	}

	@Test
	void pastTheEndWrapsByLoopMode()
	{
		AnimationState state = new AnimationState();

		Animation whole = anim(0, 9, -1);
		state.seek(whole, 8);
		// With loop -1 all ten frames 0..9 repeat: 8 + 4 = 12 wraps to 12 - 10 = 2.
		state.updateCurrent(whole, 4);
		assertEquals(2, state.getCurrent());

		// The comment's example: start 0, end 9, loop 5, offset 12 gives 7.
		Animation inner = anim(0, 9, 5);
		state.seek(inner, 0);
		state.updateCurrent(inner, 12);
		assertEquals(7, state.getCurrent());

		Animation hold = anim(0, 9, 9);
		state.seek(hold, 7);
		// With loop equal to end, 7 + 5 = 12 stays on frame 9 and the state stops.
		state.updateCurrent(hold, 5);
		assertEquals(9, state.getCurrent());
		assertFalse(state.isActive());
	}

	@Test
	void singleFrameAnimationStopsOnItsFrame()
	{
		Animation a = anim(4, 4, -1);
		AnimationState state = new AnimationState();
		state.setCurrentAnim(a, 1);
		// With start equal to end, current and next are both 4 and the state is inactive.
		state.updateCurrent(a, 3);
		assertEquals(4, state.getCurrent());
		assertEquals(4, state.getNext());
		assertFalse(state.isActive());
	}
}
