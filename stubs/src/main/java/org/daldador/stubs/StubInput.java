package org.daldador.stubs;

import java.util.HashMap;
import java.util.Map;

import org.daldador.io.IInput;
import org.daldador.math.Vector2i;

/**
 * Stand-in for the host program's input device (mouse/keyboard), which is not part of this
 * project and is not rebuilt here. It reports the pointer displacement, buttons and keys that a
 * test sets; buttons and keys not set read 0.
 */
public class StubInput implements IInput
{
	private Vector2i pointerDisplacement = new Vector2i(0, 0);
	private final Map<Integer, Float> buttons = new HashMap<Integer, Float>();
	private final Map<Integer, Float> keys = new HashMap<Integer, Float>();

	public void setPointerDisplacement(Vector2i displacement)
	{
		this.pointerDisplacement = displacement;
	}

	public void setButtonPressed(int button, float value)
	{
		buttons.put(button, value);
	}

	public void setKeyPressed(int keyCode, float value)
	{
		keys.put(keyCode, value);
	}

	public Vector2i getPointerDisplacement()
	{
		return pointerDisplacement;
	}

	public float isButtonPressed(int button)
	{
		Float value = buttons.get(button);
		return value == null ? 0.0f : value;
	}

	public float isKeyPressed(int keyCode)
	{
		Float value = keys.get(keyCode);
		return value == null ? 0.0f : value;
	}
}
