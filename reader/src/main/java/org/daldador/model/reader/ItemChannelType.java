package org.daldador.model.reader;

/**
 * Channel kinds; UNKNOWN stands for any unrecognised name.
 */
enum ItemChannelType
{
	CNTR,// Position and bones
	SIZE,// Scaling factor
	ROTA,// Rotation (heading, pitch, bank)
	OREF,// Parent's ID
	FALL,// Falloff
	CSYS, // Parent coordy
	UNKNOWN
}
