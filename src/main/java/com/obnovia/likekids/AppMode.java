/*
 * Pairs each app mode with a fixed integer code that does not follow declaration order.
 */
package com.obnovia.likekids;

public enum AppMode {
	
	ModeAlphabet(2),
	ModeQuiz(0),
	ModeType(1),
	ModeTenses(3),
	;
	
	AppMode(int modeCode){
		mModeCode = modeCode;
	}
	
	public int getModeCode() {
		return mModeCode;
	}
	
	private int mModeCode;

}
