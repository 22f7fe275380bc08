/*
 * Holds one channel sample: a value, its time and an array of extra parameters.
 */
package org.daldador.model.reader;

final class ChannelSample {
	float value;
	float time;
	float[] params;
}
