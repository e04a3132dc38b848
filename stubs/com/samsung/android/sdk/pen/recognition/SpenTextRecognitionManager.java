// Stand-in for the Samsung pen SDK's recognizer manager: no recognizer is installed without a device.
package com.samsung.android.sdk.pen.recognition;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SpenTextRecognitionManager
{
	public SpenTextRecognitionManager(Context context)
	{
	}

	public List<SpenRecognitionInfo> getInfoList(int type, int mode)
	{
		return new ArrayList<SpenRecognitionInfo>();
	}

	public SpenTextRecognition createRecognition(SpenRecognitionInfo info) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, SpenCreationFailureException
	{
		return new SpenTextRecognition();
	}

	public void destroyRecognition(SpenTextRecognition recognition)
	{
	}

	public void close()
	{
	}
}
