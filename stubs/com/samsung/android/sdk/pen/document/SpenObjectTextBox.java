// Stand-in for the Samsung pen SDK's text box object (recognition output).
package com.samsung.android.sdk.pen.document;

public class SpenObjectTextBox extends SpenObjectBase
{
	private String mText = "";

	public String getText()
	{
		return mText;
	}
}
