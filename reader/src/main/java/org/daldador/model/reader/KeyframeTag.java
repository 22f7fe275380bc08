/*
 * Package-private set of seven keyframe tag constants plus a separate UNKNOWN constant.
 */
package org.daldador.model.reader;

enum KeyframeTag
{	
	TYPE, 
	PRE, 
	POST, 
	KEY, 
	SPAN, 
	CHAN, 
	NAME,
	UNKNOWN
	  
}
