// Stand-in for the Samsung pen SDK's recognizer creation failure.
package com.samsung.android.sdk.pen.recognition;

public class SpenCreationFailureException extends Exception
{
	public SpenCreationFailureException(String message)
	{
		super(message);
	}
}
