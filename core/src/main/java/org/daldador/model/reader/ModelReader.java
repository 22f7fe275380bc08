/*
 * Loaders say whether they can handle the given settings, then fill a model passed in to them.
 */
package org.daldador.model.reader;

import java.io.IOException;

import org.daldador.model.Model;

public interface ModelReader
{	
	public boolean isSupported(ModelReaderSettings settings);
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException;
}
