/*
 * Reads a text stream line by line and groups the lines into LWSBlock trees. A line starting with
 * "{" opens a block that runs until a line ending in "}", and any nested "{" line becomes a child
 * block. Any other line becomes a block of one line. Each line is trimmed and split at its first
 * space into an LWSChunkToken key and value. readLine uses the reader set by setInputStream, so
 * that must be given a non-null stream before readBlock is called.
 */
package org.daldador.model.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.List;

import org.daldador.io.AbstractInputStream;
import org.daldador.io.Stream;
import org.daldador.model.util.FastVector;

public final class AnimationStream extends AbstractInputStream {

	private BufferedReader reader;


	public AnimationStream(final Stream stream) {
		super(stream);
	}


	protected final void setInputStream(final InputStream is) {
		if (is != null) {
			// InputStreamReader without a charset decodes with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(is));
		} else {
			reader = null;
		}
	}


	/**
	 * Read a block from the stream
	 *
	 * @return block
	 */
	public final LWSBlock readBlock() {
		String line = readLine();
		if (line == null) {
			return null;
		}

		// A leading "{" starts a multi-line block. Any other line, including an empty one, is
		// returned as a block holding one token.
		if (line.startsWith("{")) {
			return parseBlock(line);
		} else {
			final LWSBlock block = new LWSBlock();
			block.lines.add(new LWSChunkToken(line));
			return block;
		}
	}


	private LWSBlock parseBlock(final String line) {
		final LWSBlock overall = new LWSBlock();

		// Drops the brace and trims, so "{ Foo 1" yields key "Foo" and value "1".
		String original = line.substring(1).trim();
		overall.lines.add(new LWSChunkToken(original));

		LWSBlock current = overall;
		String nextLine;
		while ((nextLine = readLine()) != null) {
			if (nextLine.startsWith("{")) {
				// The recursive call consumes lines up to and including its own closing line, so
				// this loop resumes after the nested block.
				LWSBlock newBlock = parseBlock(nextLine);
				current.children.add(newBlock);

			} else {
				// A closing line may carry text before its brace. "Bar 2 }" adds the token Bar/2,
				// while a bare "}" adds nothing.
				if (nextLine.endsWith("}")) {
					nextLine = nextLine.substring(0, nextLine.length() - 1);
					nextLine = nextLine.trim();
					if (nextLine.length() > 0) {
						current.lines.add(new LWSChunkToken(nextLine));
					}
					break;

				} else {
					current.lines.add(new LWSChunkToken(nextLine));
				}
			}
		}

		// Running out of lines before any closing line leaves the block unterminated.
		if (nextLine == null) {
			throw new RuntimeException("Closing bracket not found.");
		}
		return overall;
	}


	/**
	 * Lines are trimmed; null at end of stream. A read error is thrown, unchecked.
	 */
	private String readLine() {
		try {
			String readLine = reader.readLine();
			if (readLine == null) {
				return null;
			}
			// Trimming lets indented braces still match the startsWith and endsWith checks.
			readLine = readLine.trim();
			return readLine;

		} catch (IOException exc) {
			throw new UncheckedIOException(exc);
		}
	}


	static final class LWSBlock {
		public List<LWSChunkToken> lines;
		public List<LWSBlock> children;

		public LWSBlock() {
			lines = new FastVector<LWSChunkToken>(1);
			children = new FastVector<LWSBlock>(1);
		}

		/**
		 * Get token line from index
		 *
		 * @param index line index
		 * @return the line
		 */
		public final LWSChunkToken getLine(final int index) {
			return lines.get(index);
		}

		/**
		 * Get # of token lines in this block
		 *
		 * @return number of lines
		 */
		public final int size() {
			return lines.size();
		}
	}


	static final class LWSChunkToken {
		public final LWSTokenType type;
		public final String key;
		public final String value;

		public LWSChunkToken(final String line) {
			if (line == null) {
				key = null;
				value = null;

			} else {
				// Splits at the first space, so "KeyCount 5" gives key "KeyCount" and value "5",
				// while "Foo" gives value null.
				final int iSpace = line.indexOf(" ");
				if (iSpace > 0) {
					key = line.substring(0, iSpace).trim();
					value = line.substring(iSpace + 1).trim();

				} else {
					key = line;
					value = null;
				}
			}

			// The key passed here is null when the line was null.
			type = LWSTokenType.parse(key);
		}
	}
}
