package org.daldador.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a Stream and hands the InputStream to the subclass; close() hands it null.
 */
public abstract class AbstractInputStream
{
	/**
	 * Opened by open(); null whenever nothing is open.
	 */
	private final Stream stream;
	private InputStream input;


	protected AbstractInputStream(Stream stream)
	{
		this.stream = stream;
	}

	/**
	 * An already open stream is closed first.
	 */
	public void open() throws IOException
	{
		// Releases any stream still open, so calling open() twice never leaks the first one.
		close();
		input = stream.openStream();
		// If openStream() throws, this line is skipped and the subclass keeps the null state that
		// close() gave it.
		setInputStream(input);
	}

	/**
	 * Errors while closing are ignored.
	 */
	public void close()
	{
		if(input != null)
		{
			try
			{
				input.close();
			}
			catch(IOException e)
			{
				// nothing left to read from it
			}
			input = null;
		}
		// Called even when nothing was open, so the subclass always ends up reset.
		setInputStream(null);
	}

	protected abstract void setInputStream(InputStream is);
}
