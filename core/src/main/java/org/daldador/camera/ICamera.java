package org.daldador.camera;

import org.daldador.io.IInput;
import org.daldador.math.Matrix16f;
import org.daldador.math.Vector3f;

/**
 * A camera driven by the host's input; its matrix is the view transform.
 */
public interface ICamera
{
	public void update(long time);

	/**
	 * Applies pointer and key input to the camera.
	 */
	public void processInput(IInput input);

	/**
	 * True while the input is changing the camera.
	 */
	public boolean isEditing();

	public Matrix16f lookAt();

	public Matrix16f getMatrix();

	public void setMatrix(Matrix16f matrix);

	public Vector3f getLeft();

	public Vector3f getUp();

	public Vector3f getForward();

	public Vector3f getPosition();

	public void setPosition(Vector3f position);

	public void translate(Vector3f translation);

	/**
	 * Rotates by Euler angles in radians, after the current orientation.
	 */
	public void rotate(Vector3f eulerAngles);

	/**
	 * Sets the orientation from Euler angles in radians.
	 */
	public void setOrientation(Vector3f eulerAngles);
}
