/*
 * Lists the accepted token names and maps a raw string to one of them.
 */
package org.daldador.model.reader;

enum LWSTokenType {
	LWSC,
	PreviewFirstFrame,
	CurrentFrame,
	PreviewLastFrame,
	FramesPerSecond,
	LoadObjectLayer,
	ObjectMotion,
	NumChannels,
	Channel,
	Envelope,
	Key,
	Behaviors,
	ParentItem,
	AddBone,
	BoneName,
	BoneRestPosition,
	BoneRestDirection,
	BoneRestLength,
	BoneWeightMapName,
	BoneMotion,
	GoalObject,
	BoneMuscleFlex,
	BoneMuscleFlexParent,
	AddNullObject,
	INTEGER,
	EMPTY,
	UNKNOWN,
	;
	
	
	/**
	 * The empty string gives EMPTY, and a string made only of ASCII digits gives INTEGER, so "-5"
	 * or "1.5" becomes UNKNOWN. Any other string must match a constant name exactly, case
	 * included.
	 */
	public static LWSTokenType parse(String str) {
		if (str.equals("")) {
			return EMPTY;
		}
		
		int i;

		for (i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				break;
			}
		}
		if (i == str.length()) {
			return INTEGER;
		}
		
		try {
			return LWSTokenType.valueOf(str);
		} catch (Exception e) {
			return UNKNOWN;
		}
	}
}
