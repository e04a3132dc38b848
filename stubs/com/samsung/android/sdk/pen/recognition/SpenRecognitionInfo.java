// Stand-in for the Samsung pen SDK's recognizer description.
package com.samsung.android.sdk.pen.recognition;

public class SpenRecognitionInfo
{
	public String name;
}
