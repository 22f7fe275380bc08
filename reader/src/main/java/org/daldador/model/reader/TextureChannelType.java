package org.daldador.model.reader;

/**
 * All constants except UNKNOWN are four-letter channel tags.
 */
enum TextureChannelType {
	COLR,
	DIFF,
	LUMI,
	SPEC,
	REFL,
	TRAN,
	TRNL,
	RIMG,
	TIMG,
	ALPH,
	BLOK,
	UNKNOWN,
}
