/*
 * Checks how AnimationStream splits a scene file into blocks: each line outside braces is a block
 * of its own, and a braced section is a single block.
 */
package org.daldador.model.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daldador.io.Stream;
import org.daldador.model.reader.AnimationStream.LWSBlock;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnimationStreamTest
{
	@TempDir
	Path dir;

	@Test
	void readsLinesAndEnvelopeBlocks() throws IOException
	{
		// Each plain line before the brace, the empty one included, comes back as its own block.
		Files.writeString(dir.resolve("walk.lws"), String.join("\n",
				"LWSC",
				"3",
				"",
				"Channel 0",
				"{ Envelope",
				"  1",
				"  Key 0 0 0 0 0 0 0 0 0",
				"  Behaviors 1 1",
				"}",
				""));
		AnimationStream stream = new AnimationStream(new Stream(dir.toString(), "walk.lws"));
		stream.open();

		assertEquals(LWSTokenType.LWSC, stream.readBlock().getLine(0).type);
		assertEquals(LWSTokenType.INTEGER, stream.readBlock().getLine(0).type);
		assertEquals(LWSTokenType.EMPTY, stream.readBlock().getLine(0).type);
		LWSBlock channel = stream.readBlock();
		assertEquals(LWSTokenType.Channel, channel.getLine(0).type);
		assertEquals("0", channel.getLine(0).value);

		// The brace opens one block of four lines (the Envelope line, the count, the Key and the
		// Behaviors line) with no children, and the closing brace is not one of its lines.
		LWSBlock envelope = stream.readBlock();
		assertEquals(4, envelope.size());
		assertEquals(0, envelope.children.size());
		assertEquals(LWSTokenType.Envelope, envelope.getLine(0).type);
		assertEquals(LWSTokenType.INTEGER, envelope.getLine(1).type);
		assertEquals(LWSTokenType.Key, envelope.getLine(2).type);
		assertEquals("0 0 0 0 0 0 0 0 0", envelope.getLine(2).value);
		assertEquals("1 1", envelope.getLine(3).value);

		// After the last block, readBlock returns null.
		assertNull(stream.readBlock());
		stream.close();

		// Reopening starts again from the beginning.
		stream.open();
		assertEquals(LWSTokenType.LWSC, stream.readBlock().getLine(0).type);
		stream.close();
	}
}
