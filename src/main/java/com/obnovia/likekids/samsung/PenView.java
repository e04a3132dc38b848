/*
 * Hosts a drawing surface backed by a one-page pen document that is rebuilt whenever the view's
 * size changes, and lets callers list, remove and clear strokes. onSizeChanged calls refit, which
 * releases any earlier document, creates a new one sized to the view, appends and shows a single
 * page, and reapplies the stored pen settings and tool type. release runs again on detach or
 * destroy. mSpenPageDoc is null until the first size change and after release, so page operations
 * depend on the view having been laid out.
 */
package com.obnovia.likekids.samsung;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PenView extends SpenSurfaceView
{
	/**
	 * Kept so refit can reapply the last tool chosen through setTool to each newly created
	 * document.
	 */
	private int 			mToolType = 2;
	private SpenSettingPenInfo mPenInfo = new SpenSettingPenInfo();
	
	private SpenNoteDoc 	mSpenNoteDoc;
	private SpenPageDoc 	mSpenPageDoc;
	
	public PenView(Context context)
	{
		super(context);
		
		mPenInfo.color = Color.BLUE;
		mPenInfo.size = 10;
	}

	public PenView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mPenInfo.color = Color.BLUE;
		mPenInfo.size = 10;
	}

	public PenView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mPenInfo.color = Color.BLUE;
		mPenInfo.size = 10;
	}
	
	/**
	 * Returns false, leaving no document, when creation throws; the earlier document has already
	 * been released by then.
	 */
	private boolean refit(int width, int height)
	{
		release();

		try {
			mSpenNoteDoc = new SpenNoteDoc(getContext(), width, height);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

        // Add a single page to the document and show it
        mSpenPageDoc = mSpenNoteDoc.appendPage();
        mSpenPageDoc.setBackgroundColor(0xffd6e6f5);
        // Clearing history right after setting the background keeps that setup step out of the
        // undo history.
        mSpenPageDoc.clearHistory();
        if(!setPageDoc(mSpenPageDoc, true))
        {
        }
        
        setPenSettingInfo(mPenInfo);
        
        setToolTypeAction(mToolType, 2);
        setZoomable(false);
        return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		release();
	}

	private void release()
	{
		closeControl();
		if (mSpenNoteDoc != null) {
			try {
				mSpenNoteDoc.close();
				mSpenNoteDoc.discard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSpenNoteDoc = null;
			mSpenPageDoc = null;
		}
	}

	public void destroy()
	{
		release();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Only a real change in size rebuilds the document, and the rebuild discards every stroke
		// drawn so far.
		if (w != oldw || h != oldh) {
			refit(w, h);
		}
	}
	
	public void remove(List<SpenObjectBase> input)
	{
		for (SpenObjectBase obj : input) {
			mSpenPageDoc.removeObject(obj);
		}
		
		update();
	}
	
	public void clear()
	{
		if (mSpenPageDoc != null)
		{
	        mSpenPageDoc.removeAllObject();
	        mSpenPageDoc.clearHistory();
	        
	        update();
		}
	}
	
	public ArrayList<SpenObjectBase> getStrokes()
	{
		return mSpenPageDoc.getObjectList(1);
	}
	
	public void setTool(int aToolType)
	{
		mToolType = aToolType;
		setToolTypeAction(mToolType, 2);
	}
}
