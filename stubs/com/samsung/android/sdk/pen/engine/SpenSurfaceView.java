// Stand-in for the Samsung pen SDK's drawing surface: a plain View that draws nothing.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenSurfaceView extends View
{
	public SpenSurfaceView(Context context)
	{
		super(context);
	}

	public SpenSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SpenSurfaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Ignores the page and always returns true, unlike the Samsung pen SDK, which sets the page
	 * the view shows.
	 */
	public boolean setPageDoc(SpenPageDoc pageDoc, boolean isUpdate)
	{
		return true;
	}

	public void setPenSettingInfo(SpenSettingPenInfo info)
	{
	}

	public void setToolTypeAction(int toolType, int action)
	{
	}

	public void setZoomable(boolean zoomable)
	{
	}

	public void closeControl()
	{
	}

	public void update()
	{
		invalidate();
	}
}
