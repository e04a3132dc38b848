/*
 * Plays two short interface sounds, one for a good answer and one for a bad one, through a single
 * shared SoundPool. initialize must run first; until then every play call does nothing and
 * isEnabled reports true.
 */
package com.obnovia.likekids;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class UISounds {
    private static UISounds sPtr = null;

    /**
     * One stream at most, so a new sound started while one plays takes its place.
     */
    private SoundPool mPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    private int mGoodID = 0;
    private int mBadID = 0;
    private boolean mEnabled = true;

    private UISounds(Context context) {
        mGoodID = mPool.load(context, R.raw.good, 1);
        mBadID = mPool.load(context, R.raw.bad, 1);
    }

    /**
     * Ignored before initialize, so the setting is lost if called too early.
     */
    public static void enable (boolean enabled) {
        if (sPtr != null)
            sPtr.mEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sPtr != null ? sPtr.mEnabled : true;
    }

    public static void initialize(Context context) {
        if (sPtr == null)
            sPtr = new UISounds(context);
    }

    public static void playGood() {
        if (sPtr != null && sPtr.mEnabled)
            sPtr.mPool.play(sPtr.mGoodID, 0.2f, 0.2f, 1, 0, 1.0f);
    }

    public static void playBad() {
        if (sPtr != null && sPtr.mEnabled)
            sPtr.mPool.play(sPtr.mBadID, 0.2f, 0.2f, 1, 0, 1.0f);
    }
}
