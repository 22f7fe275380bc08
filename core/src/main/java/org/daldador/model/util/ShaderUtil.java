/*
 * Turns shader use off for a model, unloads its shader collection through the given renderer, then
 * drops the shader config and collection references.
 */
package org.daldador.model.util;

import org.daldador.model.Model;
import org.daldador.renderer.IGLRenderer;

public final class ShaderUtil {
	private ShaderUtil() {}

	public static void unloadAll(final IGLRenderer renderer, final Model model) {
		// Unload current shader
		model.setUseShaders(false);
		model.shaderConfig = null;
		// Delete other shaders
		if(model.medias.shaders != null) {
			model.medias.shaders.unloadAll(renderer);
		}
		model.medias.shaders = null;
	}
}
