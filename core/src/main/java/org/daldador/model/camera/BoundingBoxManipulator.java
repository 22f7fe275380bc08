/*
 * Orbits a camera around the center of a boundable's bounding box in response to pointer drags.
 * The state is a position, a pivot and an orientation quaternion; getMatrix composes them as
 * translate(position + pivot) · rotate · translate(-pivot), so rotation turns the view about the
 * pivot. Before each rotation, adjustPivot moves the pivot to the current box center and corrects
 * position so the rendered view does not jump. attachBoundable must run before any method that
 * reads the bounding box.
 */
package org.daldador.model.camera;

import java.awt.event.KeyEvent;

import org.daldador.camera.ICamera;
import org.daldador.io.IInput;
import org.daldador.math.InlineMath;
import org.daldador.math.Matrix16f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2i;
import org.daldador.math.Vector3f;
import org.daldador.view.PerspectiveProjection;
import org.daldador.view.Viewport;
import org.daldador.visibility.BoundingBox;
import org.daldador.visibility.IBoundable;

public class BoundingBoxManipulator implements ICamera
{
	public final static boolean ADJUST_MOUSE = true;

	private final PerspectiveProjection projection;
	private final Viewport viewport;

	private IBoundable	boundable	= null;
	private Quaternion4f quaternion = new Quaternion4f();
	private Vector3f	 position	= new Vector3f();
	private Vector3f	 pivot		= new Vector3f();
	private boolean		 editing	= false;

	public BoundingBoxManipulator(PerspectiveProjection projection, Viewport viewport)
	{
		this.projection = projection;
		this.viewport = viewport;
	}

	public void attachBoundable(IBoundable boundable)
	{
		this.quaternion = new Quaternion4f();
		// Resets the view to no rotation with the pivot at the origin and a translation of 50
		// units along -Z.
		this.position = new Vector3f(0.0f, 0.0f, -50.0f);
		this.pivot = new Vector3f();
		this.boundable = boundable;
	}

	public void moveToModelCenter()
	{
		adjustPivot();
		// Setting position to -pivot makes the translation in getMatrix zero, so the box center
		// maps to the view origin whatever the rotation.
		this.position = pivot.clone().multiply(-1.0f);
	}

	public void fitModelToFrustum()
	{
		adjustPivot();
		BoundingBox boundingBox = getBoundingBox();
		Vector3f center = boundingBox.getCenter();
		Vector3f size = boundingBox.getSize();
		float fovY = projection.getFovYInRadians();
		float fovX = projection.getFovXInRadians();
		// distance = max( s / (2*sin( fovX/2 )), s/2 + h / (2*tan( fovY/2 )) )
		// where s = sqrt(x*x+z*z)
		float s = InlineMath.sqrt(size.getX() * size.getX() + size.getZ() * size.getZ());
		// Example: a box of size (3, 2, 4) gives s = 5; with both fields of view at 90 degrees, 5
		// / (2 · 0.707) ≈ 3.54 beats 2.5 + 2 / 2 = 3.5, so the distance is about 3.54.
		float distance = InlineMath.max(s / (2.0f * InlineMath.sin(fovX / 2.0f)), s / 2.0f + size.getY() / (2.0f * InlineMath.tan(fovY / 2.0f)));
		
		// adjustPivot has just set the pivot to this center, so getMatrix places the center at (0,
		// 0, -distance) under any rotation.
		this.position = center.multiply(-1.0f).addZ(-distance);
	}

	public void processInput(IInput input)
	{
		// Cleared on every call, so isEditing reports only whether a button was held during a
		// movement in this call; no movement returns with it false.
		editing = false;
		Vector2i mouseDisplacement = input.getPointerDisplacement();
		int mx = -mouseDisplacement.getX();
		int my = mouseDisplacement.getY();
		if(mx == 0 && my == 0) return;

		boolean leftClick = input.isButtonPressed(0) > 0.0f;
		boolean rightClick = input.isButtonPressed(2) > 0.0f;
		boolean shift = (input.isKeyPressed(KeyEvent.VK_SHIFT) > 0.0f);
		editing = leftClick | rightClick;
		// Both buttons held pans the view, left alone rotates it, and right alone zooms it.
		if(leftClick & rightClick)
		{
			// simple implementation
			float width = viewport.width;
			float height = viewport.height;

			float fovy = projection.getFovYInRadians();
			float fovx = projection.getFovXInRadians();

			// The pan scale is the visible extent at depth |z| divided by the viewport size, e.g.
			// z = -10 with a 90-degree field and a height of 500 gives -10 · 2 · 1 / 500 = -0.04
			// per pixel.
			float z = -InlineMath.abs(position.getZ());
			float panScaleX = z * 2.0f * InlineMath.tan(fovy / 2.0f) / height;
			float panScaleY = z * 2.0f * InlineMath.tan(fovx / 2.0f) / width;

			translate(new Vector3f(mx * panScaleX, my * panScaleY, 0.0f));
		}
		else if(leftClick)
		{
			// Shift with the left button rolls about Z by one degree per pixel of horizontal
			// motion.
			if(shift) rotate(new Vector3f(0.0f, 0.0f, InlineMath.toRadians(-mx)));
			else
			{
				// Example: mx = 10 and my = 3 gives 10 > 9, so my is zeroed, while my = 4 keeps
				// both axes.
				if(ADJUST_MOUSE)
				{
					// Keep the rotation on a single axis when the movement is mostly along it
					if(my != 0 && InlineMath.abs(mx) > InlineMath.abs(3.0f * my)) my = 0;
					else if(mx != 0 && InlineMath.abs(my) > InlineMath.abs(3.0f * mx)) mx = 0;
				}
				// One pixel of motion gives one degree of pitch or yaw.
				rotate(new Vector3f(InlineMath.toRadians(my), InlineMath.toRadians(-mx), 0.0f));
			}
		}
		else if(rightClick)
		{
			if(getBoundingBox() == null) return;

			Vector3f size = getBoundingBox().getSize();
			float maxSize = InlineMath.max(size.getX(), size.getY());
			maxSize = InlineMath.max(maxSize, size.getZ());
			// Each pixel zooms by 1% of the largest box dimension, e.g. a maxSize of 200 and my =
			// 5 moves 10 units along Z.
			translate(new Vector3f(0.0f, 0.0f, -(my / 100.0f) * maxSize));
		}
	}

	public boolean isEditing()
	{
		return editing;
	}

	@Override
	public void update(long time)
	{}

	public Matrix16f lookAt()
	{
		return getMatrix();
	}

	public synchronized void translate(Vector3f translation)
	{
		this.position.add(translation);
	}

	public synchronized void rotate(Vector3f eulerAngles)
	{
		adjustPivot();
		// The new rotation is multiplied in front of the current orientation rather than replacing
		// it.
		this.quaternion = new Quaternion4f().fromEulerAngles(eulerAngles.getX(), eulerAngles.getY(), eulerAngles.getZ()).multiply(quaternion);
	}

	public void setOrientation(Vector3f eulerAngles)
	{
		adjustPivot();
		// Unlike rotate, this discards the previous orientation.
		this.quaternion = new Quaternion4f().fromEulerAngles(eulerAngles.getX(), eulerAngles.getY(), eulerAngles.getZ());
	}

	/**
	 * With v = oldPivot - newPivot, adding v - R·v to position leaves position + pivot - R·pivot
	 * unchanged, so getMatrix yields the same transform after the pivot moves; without a box it
	 * does nothing.
	 */
	private void adjustPivot()
	{
		BoundingBox boundingBox = getBoundingBox();
		if(boundingBox == null) return;
		Vector3f oldPivot = pivot.clone();
		pivot = boundingBox.getCenter();
		Vector3f v = oldPivot.clone().subtract(pivot);
		position.add(v).subtract(quaternion.rotate(new Vector3f(), v));
	}

	private BoundingBox getBoundingBox()
	{
		return (BoundingBox) boundable.getBoundingVolume(785);
	}

	public Matrix16f getMatrix()
	{
		// Built fresh on each call, so the getters below each rebuild it from the current state.
		Matrix16f matrix = new Matrix16f();
		matrix.setTranslation(position.clone().add(pivot));
		matrix.setRotation(quaternion);
		matrix.translate(pivot.clone().multiply(-1.0f));
		matrix.m[15] = 1;

		return matrix;
	}

	public Vector3f getLeft()
	{
		return getMatrix().getLeft();
	}

	public Vector3f getUp()
	{
		return getMatrix().getUp();
	}

	public Vector3f getForward()
	{
		return getMatrix().getForward();
	}

	public Vector3f getPosition()
	{
		return getMatrix().getPosition();
	}

	public void setMatrix(Matrix16f matrix)
	{
		// Resets the pivot to the box center and derives position from the matrix translation and
		// its transform of that pivot; this needs an attached boundable that has a box.
		pivot = getBoundingBox().getCenter();
		position = matrix.copyTranslation(new Vector3f()).subtract(pivot).add(matrix.transform(new Vector3f(), pivot));
		quaternion = matrix.getQuaternion();
	}

	public void setPosition(Vector3f position)
	{
		this.position = position;
	}

	public void setPivot(Vector3f pivot)
	{
		this.pivot = pivot;
	}

	public void setQuaternion(Quaternion4f quaternion)
	{
		this.quaternion = quaternion;
	}

	public Quaternion4f getQuaternion()
	{
		return quaternion;
	}
}
