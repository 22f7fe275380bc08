package org.daldador.model.reader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Transform;
import org.daldador.model.util.FastVector;

final class KeyFrameSet {

	KeyFrame[] frames;


	public KeyFrameSet(final int size) {
		frames = new KeyFrame[size];
	}


	/**
	 * Get the keyframe at the given index, or the last keyframe if the index is out of range
	 *
	 * @return keyframe
	 */
	public final KeyFrame getFrame(final int index) {
		// Indices past the end clamp to the last frame. An empty set or a negative index throws.
		return index < frames.length ? frames[index] : frames[frames.length - 1];
	}


	/**
	 * Create a set of keyframes ordered by time from channel samples
	 *
	 * @param channels channels
	 * @return keyframe set
	 */
	@SuppressWarnings("unchecked")
	public static KeyFrameSet fromSamples(final List<ChannelSample>[] channels) {
		// first find all framenames and use them to size the container
		List<Float> uniqueFrames = new FastVector<Float>();
		// Collects distinct times across all channels. Equality is exact, so 1.0 and 1.0000001
		// become separate frames.
		for (int i = 0; i < channels.length; i++) {
			if (channels[i] != null) {
				// add all time steps in order
				for (final ChannelSample sample : channels[i]) {
					final float keyTime = sample.time;
					if (!uniqueFrames.contains(keyTime)) {
						uniqueFrames.add(keyTime);
					}
				}
			}
		}
		// sort the list of unique frames
		Collections.sort(uniqueFrames, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				final Float a = (Float) o1;
				final Float b = (Float) o2;
				return Float.compare(a, b);
			}
		});


		// now enter the values for each frame
		final KeyFrameSet intermediate = new KeyFrameSet(uniqueFrames.size());
		for (int i = 0; i < channels.length; i++) {
			if (channels[i] != null) {

				for (final ChannelSample sample : channels[i]) {
					final float time = sample.time;
					final float value = sample.value;

					// Found by boxed Float equality against the values added above, so it is never
					// -1.
					final int frameIndex = uniqueFrames.indexOf(time);
					if (intermediate.frames[frameIndex] == null) {
						intermediate.frames[frameIndex] = new KeyFrame();
						// The frame takes the sample's time.
						intermediate.frames[frameIndex].time = time;
					}

					final KeyFrame frame = intermediate.frames[frameIndex];
					final Transform transform = frame.transform;

					// Channels 0-2 set translation, with Z negated. Channels 3-5 hold heading,
					// pitch and bank in frame.angles, and 6-8 set scale. Higher indices are
					// ignored.
					switch (i) {
						case 0:
							transform.setPosition(transform.getPosition().setX(value));
							break;
						case 1:
							transform.setPosition(transform.getPosition().setY(value));
							break;
						case 2:
							transform.setPosition(transform.getPosition().setZ(-value));
							break;

						case 3:
							if (frame.angles == null) {
								frame.angles = new Vector3f();
							}
							frame.angles.setX(value);
							break;
						case 4:
							if (frame.angles == null) {
								frame.angles = new Vector3f();
							}
							frame.angles.setY(value);
							break;
						case 5:
							if (frame.angles == null) {
								frame.angles = new Vector3f();
							}
							frame.angles.setZ(value);
							break;

						case 6:
							transform.setScale(transform.getScale().setX(value));
							break;
						case 7:
							transform.setScale(transform.getScale().setY(value));
							break;
						case 8:
							transform.setScale(transform.getScale().setZ(value));
							break;
					}
				}
			}
		}

		// Every slot is filled, since each unique time came from a sample. Zero translation and
		// unit scale are dropped.
		for (final KeyFrame frame : intermediate.frames) {
			if (frame.transform.hasPosition() && frame.transform.getPosition().isZeroVector()) {
				frame.transform.setPosition(null);
			}

			if (frame.transform.hasScale() && frame.transform.getScale().isUnitVector()) {
				frame.transform.setScale(null);
			}

			// get heading, pitch, bank
			frame.transform.setQuaternion(null);
			// Rotation is cleared first, so only nonzero angle channels set one. Multiplication
			// order Y(-heading), X(-pitch), Z(bank) matters.
			if (frame.angles != null && !frame.angles.isZeroVector()) {
				frame.transform.setQuaternion(
					new Quaternion4f().fromAxisAngle(Vector3f.axisY, -frame.angles.getX())
						.multiply(new Quaternion4f().fromAxisAngle(Vector3f.axisX, -frame.angles.getY()))
						.multiply(new Quaternion4f().fromAxisAngle(Vector3f.axisZ, frame.angles.getZ()))
				);
			}
		}

		return intermediate;
	}
}
