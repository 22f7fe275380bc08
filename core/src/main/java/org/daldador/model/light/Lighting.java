/*
 * Turns a lighting mode into a light-enable flag on the model plus a choice of normal computation.
 * Both paths treat NO and PER_FACE the same; they differ only for PER_VERTEX and PER_PIXEL, where
 * the accurate path uses SmoothNormals and the default path uses FlatNormals.
 */
package org.daldador.model.light;

import org.daldador.model.FaceNormals;
import org.daldador.model.FlatNormals;
import org.daldador.model.Model;
import org.daldador.model.SmoothNormals;
import org.daldador.model.engine.ModelEngine;

public final class Lighting
{
	private Lighting() { }

	public static void computeNormals(Model model, LightingMode lightingMode)
	{
		// The global flag is read on every call, so changing it affects later models only.
		if(ModelEngine.LIGHTING_ACCURATE)
		{
			computeAcurateNormals(model, lightingMode);
		}
		else
		{
			switch(lightingMode)
			{
				case NO:
				{
					model.setUseLight(false);
				}
				break;
				case PER_FACE:
				{
					model.setUseLight(true);
					FaceNormals.computeNormals(model);
				}
				break;
				// Per-pixel and per-vertex lighting share the same normals here; the modes differ
				// only in how the renderer uses them.
				case PER_PIXEL:
				case PER_VERTEX:
				{
					model.setUseLight(true);
					FlatNormals.computeNormals(model);
				}
				break;
			}
		}
	}

	public static void computeAcurateNormals(Model model, LightingMode lightingMode)
	{
		switch(lightingMode)
		{
			case NO:
			{
				model.setUseLight(false);
			}
			break;
			case PER_FACE:
			{
				model.setUseLight(true);
				FaceNormals.computeNormals(model);
			}
			break;
			case PER_PIXEL:
			case PER_VERTEX:
			{
				model.setUseLight(true);
				SmoothNormals.computeNormals(model);
			}
			break;
		}
	}

	public enum LightingMode
	{
		/** No lighting **/
		NO,
		/** Facet normals **/
		PER_FACE,
		/** Gouraud shading **/
		PER_VERTEX,
		/** Phong shading **/
		PER_PIXEL,
	}
}
