// Stand-in for the Samsung SDK's SsdkUnsupportedException: the device SDK is not available here.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception
{
	public SsdkUnsupportedException(String message)
	{
		super(message);
	}
}
