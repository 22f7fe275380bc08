package org.daldador.model.reader;

//Interpolation types
enum InterpolationType
{
	STEP,// Constant
	LINE,// Linear interpolation
	TCB,// TCB spline + Tension Continuity Bias
	HERM,// Hermite curve = cubic Bezier curve
	BEZI,// Bezier curves with separated tangents
	BEZ2,// Bezier curves with linked tangents
	UNKNOWN
}
