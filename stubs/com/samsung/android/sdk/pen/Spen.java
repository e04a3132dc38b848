// Stand-in for the Samsung pen SDK entry point: there is no pen device, so initialize always fails.
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen
{
	public void initialize(Context context) throws SsdkUnsupportedException
	{
		throw new SsdkUnsupportedException("Samsung pen SDK is not available on this device");
	}

	public boolean isFeatureEnabled(int feature)
	{
		return false;
	}
}
