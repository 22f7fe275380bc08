/*
 * Reads big-endian integers, floats, byte arrays, strings and four-byte IDs from one
 * ByteInputStream, charging every read to a ChunkHeader passed in. Each typed read checks that its
 * bytes fit within the header's size, advances the header's offset, and then reads. readFormHeader
 * and readChunkHeader build headers whose size includes the 8- or 6-byte header itself, so later
 * reads against that header stop at the chunk's end.
 */
package org.daldador.model.reader;

import java.io.IOException;
import java.nio.ByteOrder;

import org.daldador.io.ByteInputStream;
import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;

/**
 * Provides routines for reading chunks.
 */
public final class ChunkReader {
	public final ByteInputStream input;
	
	public ChunkReader(Stream in) {
		this.input = new ByteInputStream(in, ByteOrder.BIG_ENDIAN);
	}
	
	public final int readUnsignedByte(ChunkHeader chunk) throws IOException {
		checkChunkSpace(chunk, 1);
		chunk.offset += 1;
		return (input.readByte() & 0xff);
	}
	
	public final int readUnsignedShort(ChunkHeader chunk) throws IOException {
		checkChunkSpace(chunk, 2);
		chunk.offset += 2;
		return (input.readShort() & 0xffff);
	}
	
	public final int readInt(ChunkHeader chunk) throws IOException {
		checkChunkSpace(chunk, 4);
		chunk.offset += 4;
		return input.readInt();
	}
	
	public final float readFloat(ChunkHeader chunk) throws IOException {
		return Float.intBitsToFloat(readInt(chunk));
	}
	
	public final void readBytes(ChunkHeader chunk, byte[] dst) throws IOException {
		checkChunkSpace(chunk, dst.length);
		chunk.offset += dst.length;
		input.read(dst);
	}
	
	/**
	 * If the first 2-byte value has 0xFF as its high byte, that value's low byte becomes bits 16
	 * to 23 and a second 2-byte read supplies the low 16 bits: 0xFF01 then 0x2345 gives 0x012345,
	 * while 0x1234 is returned alone.
	 */
	public final int readVariableInt(ChunkHeader chunk) throws IOException {
		int value = readUnsignedShort(chunk);
		if ((value & 0xFF00) == 0xFF00) 
			value = ((value & 0xFF) << 16) | (readUnsignedShort(chunk) & 0xffff);
		return value;
	}
	
	/**
	 * A zero at an even index means an odd number of bytes was read, so one more byte must be
	 * zero: "ab" reads 4 bytes, and "abc" also reads 4. With no zero in 256 bytes, all 256 form
	 * the string.
	 */
	public final String readZeroTerminatedString(ChunkHeader chunk) throws IOException {
		byte[] strBuf = new byte[256];
		for (int i = 0; i < strBuf.length; i++) {
			strBuf[i] = (byte) readUnsignedByte(chunk);
			if (strBuf[i] == 0) {
				if (i % 2 == 0) {
					if (readUnsignedByte(chunk) != 0) {
						throw new RuntimeException("The byte read should be 0.");
					}
				}
				return new String(strBuf, 0, i);
			}
		}
		return new String(strBuf);
	}
	
	public final String readId(ChunkHeader chunk, int size) throws IOException {
		byte[] id = new byte[4];
		readBytes(chunk, id);
		return new String(id);
	}
	
	/**
	 * Size is still 0 while the ID and length are read, so no bounds check applies. A runtime
	 * failure is logged and leaves id null or size 0; a length of 100 gives size 108 and offset 8.
	 */
	public final ChunkHeader readFormHeader() throws IOException {
		ChunkHeader chunk = new ChunkHeader();
		try {
			chunk.id = readId(chunk, 4);
		} catch (RuntimeException e) {
			DebugOutput.printStack(e);
		}
		try {
			chunk.size = 8 + readInt(chunk);
		} catch (RuntimeException e) {
			DebugOutput.printStack(e);
		}
		chunk.offset = 8;
		return chunk;
	}
	
	/**
	 * Uses a 2-byte length and a 6-byte header: a length of 20 gives size 26 and offset 6.
	 */
	public final ChunkHeader readChunkHeader() throws IOException {
		ChunkHeader chunk = new ChunkHeader();
		try {
			byte[] id = new byte[4];
			readBytes(chunk, id);
			chunk.id = new String(id);
		} catch (RuntimeException e) {
			DebugOutput.printStack(e);
		}
		try {
			chunk.size = 6 + readUnsignedShort(chunk);
		} catch (RuntimeException e) {
			DebugOutput.printStack(e);
		}
		chunk.offset = 6;
		return chunk;
	}
	
	/**
	 * A size of 0 or less turns the check off.
	 */
	private static void checkChunkSpace(ChunkHeader chunk, int nbBytes) {
		if (chunk.size > 0 && (chunk.offset + nbBytes > chunk.size)) {
			throw new RuntimeException("Chunk space exceed");
		}
	}
	
	public static final class ChunkHeader {
		public String id;
		public int size = 0;
		public int offset = 0;
	}
}
