/*
 * Keeps one process-wide instance holding a single-stream SoundPool with two loaded clips. The
 * static calls do nothing until initialize has run, and isEnabled then reports true. Both clips
 * play at 0.2 volume on each channel, only while enabled.
 */
package com.obnovia.likekids.grammar;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class UISounds {

	private static UISounds sPtr = null;

	private SoundPool mPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

	private int				mGoodID	 	= 0;
	private int				mBadID	 	= 0;
	private boolean			mEnabled	= true;

	private UISounds(Context context)
	{
		mGoodID = mPool.load(context, R.raw.good, 1);
		mBadID = mPool.load(context, R.raw.bad, 1);
	}

	// Public Interface

	public static void enable(boolean enable)
	{
		if (null != sPtr)
			sPtr.mEnabled = enable;
	}

	public static boolean isEnabled()
	{
		return (null != sPtr) ? sPtr.mEnabled : true;
	}

	public static void initialize(Context context)
	{
		// A later call with a different Context is ignored, because the first instance is kept.
		if (null == sPtr)
			sPtr = new UISounds(context);
	}

	public static void playGood()
	{
		if (null != sPtr && sPtr.mEnabled)
			sPtr.mPool.play(sPtr.mGoodID, 0.2f, 0.2f, 1, 0, 1f);
	}

	public static void playBad()
	{
		if (null != sPtr && sPtr.mEnabled)
			sPtr.mPool.play(sPtr.mBadID, 0.2f, 0.2f, 1, 0, 1f);
	}
}
