/*
 * Unchecked exception named in ModelWriter.write, carrying only a message.
 */
package org.daldador.model.writer;

public class ModelWriterException extends RuntimeException {
	public ModelWriterException(final String message) {
		super(message);
	}
}
