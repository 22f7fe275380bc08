package org.daldador.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Whitespace-separated tokens across lines. Quotes get no special handling, and braces are
 * tokens only when whitespace surrounds them.
 */
public class FileTokenizer extends AbstractInputStream
{
	private BufferedReader reader;
	private String[] tokens = new String[0];
	private int next;


	public FileTokenizer(Stream stream)
	{
		super(stream);
	}

	@Override
	protected void setInputStream(InputStream is)
	{
		// No charset is given, so the platform default decodes the text.
		reader = (is == null ? null : new BufferedReader(new InputStreamReader(is)));
		tokens = new String[0];
		next = 0;
	}

	public boolean hasMoreTokens() throws IOException
	{
		// Loops past blank lines, so an empty line never yields a token.
		while(next >= tokens.length)
		{
			String line = (reader == null ? null : reader.readLine());
			if(line == null) return false;
			// Without trim, a line with leading spaces would split into an empty first token: " a
			// b" gives "", "a", "b".
			line = line.trim();
			// split on an empty string would return one empty token, so that case is handled
			// apart.
			tokens = line.isEmpty() ? new String[0] : line.split("\\s+");
			next = 0;
		}
		return true;
	}

	/**
	 * Throws EOFException when no token is left.
	 */
	public String nextToken() throws IOException
	{
		if(!hasMoreTokens()) throw new EOFException();
		return tokens[next++];
	}
}
