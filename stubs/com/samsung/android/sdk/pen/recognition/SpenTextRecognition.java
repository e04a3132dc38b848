// Stand-in for the Samsung pen SDK's text recognizer: knows no language, recognizes nothing.
package com.samsung.android.sdk.pen.recognition;

import java.util.ArrayList;
import java.util.List;

public class SpenTextRecognition extends SpenRecognitionBase
{
	public List<String> getSupportedLanguage()
	{
		return new ArrayList<String>();
	}

	public void setLanguage(String language)
	{
	}
}
