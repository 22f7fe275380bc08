/*
 * Checks ByteInputStream, a reader over a file named by a Stream, by writing bytes into the JUnit
 * temporary folder and reading them back: typed reads in both byte orders, seek, tell and
 * available, fixed-width zero-terminated strings, and a missing file.
 */
package org.daldador.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ByteInputStreamTest
{
	@TempDir
	Path dir;

	/**
	 * A null order picks the one-argument constructor, so its default order is what gets read; the
	 * caller closes the reader.
	 */
	private ByteInputStream open(byte[] data, ByteOrder order) throws IOException
	{
		Files.write(dir.resolve("data.bin"), data);
		ByteInputStream in = (order == null ? new ByteInputStream(new Stream(dir.toString(), "data.bin"))
				: new ByteInputStream(new Stream(dir.toString(), "data.bin"), order));
		in.open();
		return in;
	}

	@Test
	void readsInTheStreamByteOrder() throws IOException
	{
		for(ByteOrder order : new ByteOrder[]{ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN})
		{
			// 1 + 2 + 4 + 4 = 11 bytes, written in the order the reader is given, so the reads
			// match only if it honours that order.
			byte[] data = ByteBuffer.allocate(11).order(order).put((byte) 0xFF).putShort((short) -2).putInt(0x01020304).putFloat(1.5f).array();
			ByteInputStream in = open(data, order);
			// 0xFF reads as 255, so readByte is unsigned, yet readShort sign-extends its two bytes
			// to -2.
			assertEquals(255, in.readByte());
			assertEquals(-2, in.readShort());
			assertEquals(0x01020304, in.readInt());
			assertEquals(1.5f, in.readFloat());
			in.close();
		}
		// The default order is little-endian, as MS3D needs.
		ByteInputStream in = open(new byte[]{4, 0, 0, 0}, null);
		assertEquals(4, in.readInt());
		in.close();
	}

	@Test
	void seekTellAndAvailable() throws IOException
	{
		ByteInputStream in = open(new byte[]{10, 11, 12, 13, 14, 15}, ByteOrder.LITTLE_ENDIAN);
		assertEquals(0, in.tell());
		assertEquals(6, in.available());
		// Offset 4 holds 14; reading it moves tell to 5, leaving 6 - 5 = 1 byte available.
		in.seek(4);
		assertEquals(14, in.readByte());
		assertEquals(5, in.tell());
		assertEquals(1, in.available());
		in.seek(1);
		byte[] dst = new byte[3];
		assertEquals(3, in.read(dst));
		assertEquals(12, dst[1]);
		assertEquals(4, in.tell());
		in.seek(6);
		assertEquals(0, in.available());
		assertThrows(EOFException.class, in::readByte);
		assertThrows(IOException.class, () -> in.seek(7));
		in.close();
		assertEquals(0, in.available());
	}

	@Test
	void nullTerminatedStringsConsumeExactlyN() throws IOException
	{
		byte[] data = {'I', 'D', 'P', '3', 'a', 'b', 0, 'x', 'y', 'c', 'd', 0};
		ByteInputStream in = open(data, ByteOrder.LITTLE_ENDIAN);
		// Each call consumes exactly n bytes: "IDP3" fills its 4 with no zero, and the 5 bytes a,
		// b, 0, x, y give "ab" yet move tell from 4 to 9.
		assertEquals("IDP3", in.readNullTerminalString(4));
		assertEquals("ab", in.readNullTerminalString(5));
		assertEquals(9, in.tell());
		assertEquals("cd", in.readNullTerminalString(3));
		assertEquals(0, in.available());
		in.close();
		assertEquals("ab", ByteInputStream.nullTerminalString(new byte[]{'a', 'b', 0, 'c'}));
		assertEquals("abc", ByteInputStream.nullTerminalString(new byte[]{'a', 'b', 'c'}));
		assertEquals("", ByteInputStream.nullTerminalString(new byte[]{0, 'a'}));
	}

	@Test
	void missingFileThrowsOnOpen()
	{
		// Construction succeeds on a missing file; open throws, and close still returns
		// afterwards.
		ByteInputStream in = new ByteInputStream(new Stream(dir.toString(), "missing.md2"), ByteOrder.LITTLE_ENDIAN);
		assertThrows(IOException.class, in::open);
		in.close();
	}
}
