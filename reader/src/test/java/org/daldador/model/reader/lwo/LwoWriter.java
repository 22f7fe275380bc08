package org.daldador.model.reader.lwo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes LWO (IFF) bytes for the tests: big-endian; a chunk is an ID4 and a U4 length, a sub-chunk
 * an ID4 and a U2 length, neither counting its header; strings are zero-ended and padded to an even
 * length; indices (VX) below 0xFF00 are written as U2.
 */
final class LwoWriter
{
	private LwoWriter()
	{
	}

	static byte[] form(String type, byte[]... chunks)
	{
		// The FORM length counts the type ID as well as the chunks.
		return chunk("FORM", id(type), join(chunks));
	}

	static byte[] chunk(String id, byte[]... parts)
	{
		byte[] body = join(parts);
		// The length counts only the body, never the 8-byte header.
		return join(id(id), ByteBuffer.allocate(4).putInt(body.length).array(), body);
	}

	static byte[] sub(String id, byte[]... parts)
	{
		byte[] body = join(parts);
		// The U2 length holds only bodies under 65536 bytes.
		return join(id(id), u2(body.length), body);
	}

	/** A polygon: its vertex count, then its point indices. */
	static byte[] poly(int... points)
	{
		return join(u2(points.length), u2(points));
	}

	static byte[] id(String id)
	{
		// IDs are written as given; every ID here has four letters.
		return id.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] s0(String s)
	{
		byte[] text = s.getBytes(StandardCharsets.ISO_8859_1);
		// Always at least one zero: "Red" gets 1 byte (4 in all), "Wood" gets 2 (6), and "" gets
		// 2.
		return join(text, new byte[text.length % 2 == 0 ? 2 : 1]);
	}

	static byte[] u2(int... values)
	{
		ByteBuffer out = ByteBuffer.allocate(values.length * 2);
		// The cast keeps the low 16 bits, so values up to 65535 are written unsigned.
		for (int v : values) out.putShort((short) v);
		return out.array();
	}

	static byte[] u4(int value)
	{
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	static byte[] f4(float... values)
	{
		ByteBuffer out = ByteBuffer.allocate(values.length * 4);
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
