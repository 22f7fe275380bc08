/*
 * Plugin contract: updates a Model, reports whether it targets meshes, and clones itself.
 */
package org.daldador.model;

import java.io.Serializable;
import java.rmi.Remote;

public interface IModelPlugin extends Serializable, Cloneable, Remote {

	public boolean updateModel(Model model);

	public boolean isMeshPlugin();
	
	public IModelPlugin clone();

}
