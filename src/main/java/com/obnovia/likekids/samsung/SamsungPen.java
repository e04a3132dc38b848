/*
 * Ties the pen SDK, a RecognitionEngine and a PenView into a handwriting-to-text flow. init checks
 * SDK support and readies recognition, attach binds the drawing view and picks pen or finger
 * input, and recognize sends the current strokes off. The result listener then removes those
 * strokes, joins the recognized text and passes it to the caller and to a toast.
 * mIsProcessingRecognition blocks clear and recognize while a request is pending.
 */
package com.obnovia.likekids.samsung;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.obnovia.likekids.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.recognition.SpenRecognitionBase;

import java.util.ArrayList;
import java.util.List;

public class SamsungPen
{
	private Context					mContext;
	private PenView					mSpenSurfaceView;
	private RecognitionEngine		mTextRecognition;
	private IRecognitionListener	mExtListener;
		
	private boolean mIsSpenFeatureEnabled = false;
	/**
	 * Set from the request result and reset in onResult, keeping recognize from sending a second
	 * request while one is pending.
	 */
	private boolean mIsProcessingRecognition = false;

	public interface IRecognitionListener
	{
		void onRecognitionResult(String strResult);
	}
	
	private SpenRecognitionBase.ResultListener mListener = new SpenRecognitionBase.ResultListener()
	{
		
		// Handwriting recognition result listener
		@Override
		public void onResult(final List<SpenObjectBase> input, List<SpenObjectBase> output) 
		{
			mIsProcessingRecognition = false;
			
			// remove old data from canvas
			mSpenSurfaceView.remove(input);
			
			// Get the text recognition result 
			StringBuilder strResult = new StringBuilder();
			// Only text box objects contribute; other output objects are skipped, and their texts
			// are joined with no separator.
			for (SpenObjectBase obj : output) 
			{
				if (obj instanceof SpenObjectTextBox) 
				{
					SpenObjectTextBox text = (SpenObjectTextBox)obj;
					strResult.append(text.getText());
				}
			}
			if( mExtListener != null )
			{
				mExtListener.onRecognitionResult(strResult.toString());
			}
			Toast.makeText(mContext, strResult.toString(), Toast.LENGTH_LONG).show();
		}
	};
	
	public boolean init(Activity ctx, IRecognitionListener aExtListener, String aTargetLang)
	{
		mContext = ctx;
		mExtListener = aExtListener;
		
		// Stays true when SDKUtils does not handle the SDK exception, so init may still go on to
		// set up recognition.
		boolean bEnabled = true;
		try
		{
			Spen spen = new Spen();
			spen.initialize(ctx);
			// Records whether a pen is present; attach and the toast below use it to choose
			// between pen and finger input.
			mIsSpenFeatureEnabled = spen.isFeatureEnabled(0);
		} catch (SsdkUnsupportedException e)
		{
			// Exception handling
			if (SDKUtils.processUnsupportedException(ctx, e) == true)
			{
				bEnabled = false;
			}
		} catch (Exception e1)
		{
			// Cannot initialize Spen.
			bEnabled = false;
		}
		
		if( bEnabled == true )
		{
			// if s-pen device is absent, not pen, but finger drawn
			if( mIsSpenFeatureEnabled == false )
			{
				Toast.makeText(mContext, 
						       R.string.MsgSamsung_NoSpenDrawByFinger,
						       Toast.LENGTH_SHORT ).show();
			}
			
			mTextRecognition = new RecognitionEngine(mContext);
			if( mTextRecognition.init(aTargetLang) )
			{
				mTextRecognition.setListener(mListener);
			}
			else
			{
				bEnabled = false;
			}
		}
		// False when Spen setup failed or the recognizer could not be initialised.
		return bEnabled;
	}
	
	/**
	 * Should follow init, since the tool choice reads mIsSpenFeatureEnabled, which init sets.
	 */
	public void attach(PenView aView)
	{
		mSpenSurfaceView = aView;
		if( mSpenSurfaceView != null )
		{
			// 2 - pen tool, 1 - finger tool
			mSpenSurfaceView.setTool(mIsSpenFeatureEnabled ? 2 : 1); 
		}
	}
	
	public void destroy()
	{
		if( mTextRecognition != null )
		{
			mTextRecognition.destroy();
			mTextRecognition = null;
		}

		if( mSpenSurfaceView != null )
		{
			mSpenSurfaceView.destroy();
		}
		
	}
	
	public void clear()
	{
		if( !mIsProcessingRecognition && (mSpenSurfaceView != null) )
		{
			mSpenSurfaceView.clear();
		}
	}
	
	public void recognize()
	{
		if( !mIsProcessingRecognition && (mSpenSurfaceView != null) )
		{
			ArrayList<SpenObjectBase> inputList = mSpenSurfaceView.getStrokes();
			if( inputList.size() > 0 )
			{
				// request recognition
				mIsProcessingRecognition = mTextRecognition.request(inputList);
			}
		}
	}
	
}
