package org.daldador.io;

import org.daldador.math.Vector2i;

/**
 * Input devices, implemented by the host.
 */
public interface IInput
{
	/**
	 * Pointer motion since the last call, in pixels.
	 */
	Vector2i getPointerDisplacement();

	/**
	 * Greater than 0 while the button is held; 0 is left, 2 is right.
	 */
	float isButtonPressed(int button);

	/**
	 * Greater than 0 while the key is held; codes as in java.awt.event.KeyEvent.
	 */
	float isKeyPressed(int keyCode);
}
