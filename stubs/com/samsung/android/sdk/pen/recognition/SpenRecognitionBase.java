// Stand-in for the Samsung pen SDK's recognizer base: a request is answered at once with no output.
package com.samsung.android.sdk.pen.recognition;

import com.samsung.android.sdk.pen.document.SpenObjectBase;

import java.util.ArrayList;
import java.util.List;

public class SpenRecognitionBase
{
	public interface ResultListener
	{
		void onResult(List<SpenObjectBase> input, List<SpenObjectBase> output);
	}

	private ResultListener mListener;

	public void setResultListener(ResultListener listener)
	{
		mListener = listener;
	}

	public void request(List<SpenObjectBase> input)
	{
		if (mListener != null)
		{
			mListener.onResult(input, new ArrayList<SpenObjectBase>());
		}
	}
}
