package org.daldador.model.writer;

import java.io.IOException;

import org.daldador.model.Model;

/**
 * The <b>ModelWriter</b> serializes a model to a file. See the individual
 * implementations for more details.
 */
public interface ModelWriter {
	/**
	 * Throws ModelWriterException on format or content errors and IOException on file errors.
	 */
	void write(Model model, ModelWriterSettings settings) throws ModelWriterException, IOException;
}
