package com.obnovia.likekids.samsung;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Helpers around the Samsung SDK start.
 */
public class SDKUtils
{
	private static final String TAG = "SamsungPen";

	/**
	 * Handles an SDK that can't start on this device. Returns true when the pen must stay off;
	 * the caller then disables handwriting.
	 */
	public static boolean processUnsupportedException(Context ctx, SsdkUnsupportedException e)
	{
		Log.w(TAG, "Samsung SDK unsupported: " + e.getMessage());
		return true;
	}
}
