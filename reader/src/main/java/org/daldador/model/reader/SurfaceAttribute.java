package org.daldador.model.reader;

enum SurfaceAttribute {
	/**
	 * default surface color
	 */
	COLR,
	/**
	 * surface diffuse constant
	 */
	DIFF,
	/**
	 * surface luminosity constant
	 */
	LUMI,
	/**
	 * surface specular constant
	 */
	SPEC,
	/**
	 * surface glossiness
	 */
	GLOS,
	/**
	 * surface reflection constant
	 */
	REFL,
	/**
	 * surface transparency constant
	 */
	TRAN,
	/**
	 * surface index of refraction
	 */
	RIND,
	/**
	 * color that is translucently passed through surface
	 */
	TRNL,
	/**
	 * bump map amplitude
	 */
	BUMP,
	/**
	 * UNKNOWN is the only constant without a four-letter tag name.
	 */
	UNKNOWN;
}
