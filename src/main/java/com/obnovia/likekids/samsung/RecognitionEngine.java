/*
 * Wraps a pen SDK text recognizer. init opens a recognition manager, picks the first listed
 * recognizer named SpenText, creates it and selects a language; setListener and request then
 * forward to it. init must succeed before setListener or request are used, and destroy tears down
 * the recognizer before closing the manager. setListener and request report failure by returning
 * false instead of throwing.
 */
package com.obnovia.likekids.samsung;

import android.content.Context;

import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.recognition.SpenCreationFailureException;
import com.samsung.android.sdk.pen.recognition.SpenRecognitionBase;
import com.samsung.android.sdk.pen.recognition.SpenRecognitionInfo;
import com.samsung.android.sdk.pen.recognition.SpenTextRecognition;
import com.samsung.android.sdk.pen.recognition.SpenTextRecognitionManager;

import java.util.ArrayList;
import java.util.List;

class RecognitionEngine
{
	private Context					mContext;
	/**
	 * Null until init finds and creates the SpenText recognizer; setListener and request call
	 * through it.
	 */
	private SpenTextRecognition		mTextRecognition = null;
	private SpenTextRecognitionManager mSpenTextRecognitionManager = null;

	public RecognitionEngine(Context ctx)
	{
		mContext = ctx;
	}
	
	public void destroy()
	{
		// The recognizer, when init created one, then the manager, when init created that.
		if( mTextRecognition != null )
			mSpenTextRecognitionManager.destroyRecognition(mTextRecognition);
		if( mSpenTextRecognitionManager != null )
			mSpenTextRecognitionManager.close();
	}
	
	/**
	 * Returns false when no recognizer named "SpenText" (ignoring case) is listed or creation
	 * throws. Uses the first such entry. If no supported language matches aTargetLang, setLanguage is not
	 * called, yet the result is still true.
	 */
	public boolean init(String aTargetLang)
	{
		mSpenTextRecognitionManager = new SpenTextRecognitionManager(mContext);
		// An empty list makes init return false straight away, with the manager left open for
		// destroy to close.
		List<SpenRecognitionInfo> textRecognitionList = mSpenTextRecognitionManager.getInfoList(1, 4);
		if( textRecognitionList.size() != 0 )
		{
			try 
			{
				{
					for( SpenRecognitionInfo info : textRecognitionList )
					{
						if( info.name.equalsIgnoreCase("SpenText") ) 
						{
							mTextRecognition = mSpenTextRecognitionManager.createRecognition(info);
							break;
						}	
					}
				}
				
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				return false;
			} catch (InstantiationException e)
			{
				e.printStackTrace();
				return false;
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
				return false;
			} catch (SpenCreationFailureException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			
			// Reached when the list has entries but none is named SpenText.
			if( mTextRecognition == null )
				return false;
			List<String> languageList = mTextRecognition.getSupportedLanguage();
			if (textRecognitionList.size() > 0) 
			{
				// The first case-insensitive match wins, and the recognizer receives the name in
				// its listed spelling, so a target of "ENG" with a listed "eng" passes "eng".
				for( String lang : languageList )
				{
					if( lang.equalsIgnoreCase(aTargetLang) )
					{
						mTextRecognition.setLanguage(lang);
						break;
					}	
				}
			}
			
			return true;
		}
		return false;
	}
	
	public boolean setListener(SpenRecognitionBase.ResultListener listener)
	{
		try
		{
			mTextRecognition.setResultListener(listener);
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True only means the request was accepted; results arrive later through the listener set by
	 * setListener.
	 */
	public boolean request(ArrayList<SpenObjectBase> inputList)
	{
		try 
		{
			mTextRecognition.request(inputList);
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

}
