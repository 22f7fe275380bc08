package org.daldador.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Binary reader in a fixed byte order. open() loads the whole stream, so seek, tell and available
 * are exact; reading past the end throws EOFException.
 */
public class ByteInputStream extends AbstractInputStream
{
	private final ByteOrder order;
	/**
	 * The subclass's own reference, set only through setInputStream, since the base class keeps
	 * its stream private.
	 */
	private InputStream input;
	private ByteBuffer buffer;


	/**
	 * Little-endian.
	 */
	public ByteInputStream(Stream stream)
	{
		this(stream, ByteOrder.LITTLE_ENDIAN);
	}

	public ByteInputStream(Stream stream, ByteOrder order)
	{
		super(stream);
		this.order = order;
	}

	@Override
	public void open() throws IOException
	{
		super.open();
		// Runs after super.open() has set input and cleared buffer. Reads the stream to its end,
		// so every later read comes from the buffer alone.
		buffer = ByteBuffer.wrap(input.readAllBytes()).order(order);
	}

	@Override
	protected void setInputStream(InputStream is)
	{
		input = is;
		// close() and a reopen both drop the old contents here.
		buffer = null;
	}

	private ByteBuffer need(int count) throws IOException
	{
		if(buffer == null) throw new IOException("Stream not open");
		// Checked before reading, so a failed read throws EOFException and leaves the position
		// unchanged.
		if(buffer.remaining() < count) throw new EOFException();
		return buffer;
	}

	/**
	 * Unsigned, 0..255.
	 */
	public int readByte() throws IOException
	{
		// The mask makes bytes signed: the byte -1 comes back as 255.
		return need(1).get() & 0xFF;
	}

	/**
	 * Signed, -32768..32767, in the stream's byte order.
	 */
	public short readShort() throws IOException
	{
		return need(2).getShort();
	}

	public int readInt() throws IOException
	{
		return need(4).getInt();
	}

	public float readFloat() throws IOException
	{
		return need(4).getFloat();
	}

	/**
	 * Fills the whole array and returns its length.
	 */
	public int read(byte[] dst) throws IOException
	{
		need(dst.length).get(dst);
		return dst.length;
	}

	/**
	 * Bytes left until the end; 0 when not open.
	 */
	public int available()
	{
		return buffer == null ? 0 : buffer.remaining();
	}

	/**
	 * Absolute offset from the start, up to the length.
	 */
	public void seek(long position) throws IOException
	{
		need(0);
		// position equal to the length is allowed; it means at the end, and the next read throws
		// EOFException.
		if(position < 0 || position > buffer.limit()) throw new EOFException("Seek out of range: " + position);
		buffer.position((int) position);
	}

	public long tell() throws IOException
	{
		return need(0).position();
	}

	/**
	 * Consumes exactly count bytes; the text stops at the first 0.
	 */
	public String readNullTerminalString(int count) throws IOException
	{
		byte[] bytes = new byte[count];
		read(bytes);
		return nullTerminalString(bytes);
	}

	/**
	 * Text up to the first 0 byte, or the whole array; one char per byte (ISO-8859-1).
	 */
	public static String nullTerminalString(byte[] bytes)
	{
		// With no 0 byte, the whole array becomes the text; a 0 at index 0 gives an empty string.
		int length = 0;
		while(length < bytes.length && bytes[length] != 0) length++;
		return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
	}
}
