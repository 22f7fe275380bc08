package org.daldador.model.util;

import java.util.Map;
import java.util.TreeMap;

import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Transform;

/**
 * Merges position, rotation and scale keys, each channel keyed by its own frame numbers, into one
 * Transform per frame from frame 0 to the last key.
 */
public class KeyFramer
{
	/** A repeated frame replaces the earlier key. */
	public final TreeMap<Float, Vector3f> posMap = new TreeMap<Float, Vector3f>();
	/**
	 * Sorted maps: floorEntry and ceilingEntry depend on the keys being ordered by frame.
	 */
	public final TreeMap<Float, Quaternion4f> rotMap = new TreeMap<Float, Quaternion4f>();
	public final TreeMap<Float, Vector3f> sclMap = new TreeMap<Float, Vector3f>();

	private final boolean interpolate;

	public KeyFramer()
	{
		this(true);
	}

	/**
	 * @param interpolate frames between two keys are blended from them; otherwise each holds the
	 *            key before it
	 */
	public KeyFramer(boolean interpolate)
	{
		this.interpolate = interpolate;
	}

	/**
	 * A channel without keys leaves that part unset; before its first key a channel holds the
	 * first value, after its last key the last one.
	 */
	public FastVector<Transform> buildKeyFrame()
	{
		// Starts at 0, so with no keys at all one frame (frame 0) is built with every part unset.
		// A fractional last key rounds up: a last key of 7.5 gives frames 0 to 8, nine transforms.
		float last = 0;
		if(!posMap.isEmpty()) last = Math.max(last, posMap.lastKey());
		if(!rotMap.isEmpty()) last = Math.max(last, rotMap.lastKey());
		if(!sclMap.isEmpty()) last = Math.max(last, sclMap.lastKey());

		FastVector<Transform> frames = new FastVector<Transform>();
		for(int frame = 0; frame <= (int) Math.ceil(last); frame++)
		{
			Transform transform = new Transform();
			if(!posMap.isEmpty()) transform.setPosition(sampleVector(posMap, frame));
			if(!rotMap.isEmpty()) transform.setQuaternion(sampleRotation(frame));
			if(!sclMap.isEmpty()) transform.setScale(sampleVector(sclMap, frame));
			frames.add(transform);
		}
		return frames;
	}

	private Vector3f sampleVector(TreeMap<Float, Vector3f> keys, float frame)
	{
		Map.Entry<Float, Vector3f> before = keys.floorEntry(frame);
		Map.Entry<Float, Vector3f> after = keys.ceilingEntry(frame);
		// before is null only when frame precedes the first key. after is then non-null, because
		// this is called only for non-empty maps.
		if(before == null) return after.getValue().clone();
		// Equal keys mean the frame sits exactly on a key. Clones keep frames from sharing the key
		// vectors.
		if(after == null || !interpolate || after.getKey().equals(before.getKey())) return before.getValue().clone();
		// Keys at 0 and 10 with frame 5 give t = 0.5.
		float t = (frame - before.getKey()) / (after.getKey() - before.getKey());
		return new Vector3f().interpolate(before.getValue(), after.getValue(), t);
	}

	private Quaternion4f sampleRotation(float frame)
	{
		Map.Entry<Float, Quaternion4f> before = rotMap.floorEntry(frame);
		Map.Entry<Float, Quaternion4f> after = rotMap.ceilingEntry(frame);
		// A new quaternion per frame, so frames never share the stored key.
		Quaternion4f result = new Quaternion4f();
		if(before == null) result.copyFrom(after.getValue());
		else if(after == null || !interpolate || after.getKey().equals(before.getKey())) result.copyFrom(before.getValue());
		else result.slerp(before.getValue(), after.getValue(), (frame - before.getKey()) / (after.getKey() - before.getKey()));
		return result;
	}
}
