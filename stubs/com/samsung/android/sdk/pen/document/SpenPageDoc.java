// Stand-in for the Samsung pen SDK's page: a plain list of objects (nothing draws into it without a pen device).
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;

public class SpenPageDoc
{
	private ArrayList<SpenObjectBase> mObjects = new ArrayList<SpenObjectBase>();

	public void setBackgroundColor(int color)
	{
	}

	public void clearHistory()
	{
	}

	public void removeObject(SpenObjectBase object)
	{
		mObjects.remove(object);
	}

	public void removeAllObject()
	{
		mObjects.clear();
	}

	public ArrayList<SpenObjectBase> getObjectList(int type)
	{
		return new ArrayList<SpenObjectBase>(mObjects);
	}
}
