// Stand-in for the Samsung pen SDK's note document: holds its pages in memory.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class SpenNoteDoc
{
	private ArrayList<SpenPageDoc> mPages = new ArrayList<SpenPageDoc>();

	public SpenNoteDoc(Context context, int width, int height) throws IOException
	{
	}

	public SpenPageDoc appendPage()
	{
		SpenPageDoc page = new SpenPageDoc();
		mPages.add(page);
		return page;
	}

	public void close() throws IOException
	{
		mPages.clear();
	}

	public void discard()
	{
		mPages.clear();
	}
}
