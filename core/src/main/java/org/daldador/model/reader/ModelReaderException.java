/*
 * Unchecked reader failure that carries only a message and no cause.
 */
package org.daldador.model.reader;

public class ModelReaderException extends RuntimeException
{
	public ModelReaderException(String message)
	{
		super(message);
	}
}
