package org.daldador.model.reader.ds3;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes 3DS bytes for the tests: little-endian; a chunk is a U16 id and a U32 length counting its
 * 6-byte header, then its data and sub-chunks.
 */
final class Ds3Writer
{
	private Ds3Writer()
	{
	}

	static byte[] chunk(int id, byte[]... parts)
	{
		byte[] body = join(parts);
		// The length counts the 6-byte header: text("Red") is 4 bytes, so its chunk length is 10.
		return join(shorts(id), ints(6 + body.length), body);
	}

	static byte[] object(String name, byte[]... meshChunks)
	{
		// An object chunk holds the name, then one mesh chunk wrapping the given parts.
		return chunk(0x4000, text(name), chunk(0x4100, meshChunks));
	}

	/** Three vertex ids and a flags word (0) per face. */
	static byte[] faces(int... ids)
	{
		// Each triple becomes four words; faces(0, 1, 2) gives 0, 1, 2, 0.
		int[] words = new int[ids.length / 3 * 4];
		for (int i = 0; i < ids.length; i++) words[i / 3 * 4 + i % 3] = ids[i];
		return shorts(words);
	}

	/** Each key is its frame number then its values; five header words and no spline flags. */
	static byte[] track(int id, float[]... keys)
	{
		// Five zero header words, then the key count as U32.
		byte[] body = join(shorts(0, 0, 0, 0, 0), ints(keys.length));
		for (float[] key : keys)
			body = join(body, ints((int) key[0]), shorts(0), floats(Arrays.copyOfRange(key, 1, key.length)));
		return chunk(id, body);
	}

	static byte[] text(String s)
	{
		// A zero byte ends the string.
		return join(s.getBytes(StandardCharsets.US_ASCII), new byte[1]);
	}

	static byte[] shorts(int... values)
	{
		ByteBuffer out = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The cast keeps the low 16 bits, so 0xFFFF is written as all ones.
		for (int v : values) out.putShort((short) v);
		return out.array();
	}

	static byte[] ints(int... values)
	{
		ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) out.putInt(v);
		return out.array();
	}

	static byte[] floats(float... values)
	{
		ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (float v : values) out.putFloat(v);
		return out.array();
	}

	static byte[] join(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.writeBytes(part);
		return out.toByteArray();
	}
}
