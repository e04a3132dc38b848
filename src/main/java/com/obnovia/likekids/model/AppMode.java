/*
 * Lists the app's modes, each with a fixed integer code that does not depend on declaration order.
 */
package com.obnovia.likekids.model;

public enum AppMode {
    ModeAlphabet(2),
    ModeQuiz(0),
    ModeType(1),
    ModeTenses(3);
    
    private int mModeCode;
    
    AppMode(int modeCode) {
        mModeCode = modeCode;
    }
    
    public int getModeCode() {
        return mModeCode;
    }
}
