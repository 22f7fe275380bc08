/*
 * Reads little-endian primitives from a shared stream while counting how far each read has moved
 * into a chunk. readChunk reads a 6-byte header (an unsigned short id, then an int length), and
 * every typed read afterwards adds its size to chunk.offset. checkChunkSpace runs before each read
 * and throws if the read would pass chunk.length. A length of 0 turns the check off, which is also
 * what lets the header itself be read.
 */
package org.daldador.model.reader;

import java.io.IOException;
import java.nio.ByteOrder;

import org.daldador.io.ByteInputStream;
import org.daldador.io.Stream;

public final class Ds3ChunkReader
{

    public final ByteInputStream stream;

    public Ds3ChunkReader(Stream stream){
        this.stream = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
    }


    /**
     * The offset is advanced before the stream read, so a read that throws still leaves the offset
     * moved.
     */
    public final int readUByte(Chunk chunk) throws IOException {
        checkChunkSpace(chunk, 1);
        chunk.offset++;
        return stream.readByte() & 0xff;
    }

    public final int readUShort(Chunk chunk) throws IOException {
        checkChunkSpace(chunk, 2);
        chunk.offset += 2;
        return stream.readShort() & 0xffff;
    }

    public final int readInt(Chunk chunk) throws IOException {
        checkChunkSpace(chunk, 4);
        chunk.offset += 4;
        return stream.readInt();
    }

    public final float readFloat(Chunk chunk) throws IOException {
        return Float.intBitsToFloat(readInt(chunk));
    }

    /**
     * Reads bytes one at a time until a zero byte, which is consumed and counted in chunk.offset
     * but not returned. If no zero byte appears within 256 bytes, all 256 bytes become the string
     * and reading stops there.
     */
    public final String readString(Chunk chunk) throws IOException
    {
        byte[] chars = new byte[256];
        for(int i=0; i<chars.length; i++)
        {
            chars[i] = (byte)readUByte(chunk);
            if (chars[i] == 0) return new String(chars,0,i);
        }

        return new String(chars);
    }


    /**
     * Read errors, such as the end of the file, are thrown to the caller.
     */
    public final Chunk readChunk() throws IOException
    {
        Chunk chunk = new Chunk();
        // The length is still 0 here, so checkChunkSpace skips both header reads. After them the
        // offset is 6, so later checks count the header bytes against the length.
        chunk.offset = 0;
        // read chunk identifier (id + length)
        chunk.id = readUShort(chunk);
        chunk.length = readInt(chunk);

        return chunk;
    }

    private static void checkChunkSpace(Chunk chunk, int size) {
        // For example, with length 10 and offset 8, a 4-byte read gives 12 > 10 and throws, while
        // a 2-byte read gives exactly 10 and passes.
        if (chunk.length > 0 && chunk.offset + size > chunk.length)
            throw new ModelReaderException("Chunk space exceed");
    }

    public static final class Chunk {
        public int id;
        public int length = 0;
        public int offset = 0;
    }

}
