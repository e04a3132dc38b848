/*
 * Locates, opens and reads a lesson data zip stored outside the APK, or reports that lesson data
 * is embedded in the app instead. All state is held in static fields. initialize sets the expected
 * zip path and size. findZip may re-point that path to another file of the expected size. openZip
 * opens the file at the path, and the extract methods read entries from the opened archive, so
 * calls must follow that order.
 */
package com.obnovia.likekids;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class FSUtil {
	/**
	 * sData is the data directory, sZip the zip path and sZipSize its expected byte length. They
	 * keep these defaults until initialize receives a non-empty name.
	 */
	private static String sData = "";
	private static String sZip = "";
	private static long   sZipSize = 0;
	private static ZipResourceFile sZipFile;
	
	public static String combine(String path1, String path2)
	{
	    File file1 = new File(path1);
	    File file2 = new File(file1, path2);
	    return file2.getPath();
	}
	
	public static boolean isDataEmbedded()
	{
		// An empty zip path means lesson data comes from the APK assets. This is the state when
		// initialize was never called or was given an empty name.
		return (getZipFN().length() == 0);	
	}
	
	public static String getZipFN()
	{
		return sZip;
	}
	
	public static boolean findZip()
	{
		boolean result = true;
		
		File zip = new File(getZipFN());	
		
		// A scan runs when the file is missing or its length differs from sZipSize. A file of the
		// right size at the expected path is accepted without checking its contents.
		if(!zip.exists() || sZipSize!=zip.length())
		{	
			File dir = new File(sData);

			// Look for any file in the data directory with the expected size
			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					return (f.length() == sZipSize);
				}
			});


			// listFiles returns null when the directory is missing or unreadable. When several
			// files match, the first one returned wins, and listFiles guarantees no order.
			if(null == files || files.length == 0)
			{
				result = false;
			}
			else
			{
				sZip = files[0].toString();
			}
		}

		return result;
	}
	
	private static String getDataDir(final Context context)
	{
		try
		{
			// The call sits in a local class marked @TargetApi so the newer API is used only
			// behind this version check. getExternalFilesDir can return null, which makes toString
			// throw; the catch below then falls through to the fallback path.
			if(Build.VERSION_CODES.FROYO<=Build.VERSION.SDK_INT)
			{
				class RunnableObj{
					@TargetApi(Build.VERSION_CODES.FROYO)
					Object run(){
						return context.getExternalFilesDir(null).toString();
					}
				}
				
				return (String) (new RunnableObj().run());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		String pkg_name = context.getApplicationContext().getPackageName();
		// File joins the child onto the parent, so combine("/sdcard", "/Android/data/pkg") yields
		// "/sdcard/Android/data/pkg".
		return combine(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Android/data/" + pkg_name);
	}
	
	public static void initialize(Context context, String zip_name, long expected_size)
	{
		if(zip_name.length() != 0)
		{
			sZipSize = expected_size;
			sData = getDataDir(context);
			sZip = combine(sData, zip_name);
			
			// Creates the zip's parent directories; when zip_name has no slash, this is sData
			// itself.
			new File(sZip.substring(0, sZip.lastIndexOf('/'))).mkdirs();
		}
	}
	
	public static boolean isReady()
	{
		return sZipFile!=null;
	}
	
	public static boolean openZip()
	{
		boolean result = true;
		try
		{
			// When no file exists at the path, nothing is opened and true is returned while
			// isReady stays false. The result is false only when opening throws.
			if(new File(sZip).exists())
				sZipFile = new ZipResourceFile(sZip);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public static Bitmap extractZipBitmap(String file_name)
	{
		Bitmap bitmap = null;
		
		try {
			// Needs a prior successful openZip; decode or read failures return null.
			InputStream is = sZipFile.getInputStream(file_name);
			bitmap = BitmapFactory.decodeStream(is);
			if(bitmap==null)
				Log.e("zip", "Image " + file_name + " was not decoded");
			is.close();
		} catch (IOException e) {
			Log.e("zip", "Failed to load image "+file_name+" due to " + e.toString());
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	public static AssetFileDescriptor extractZipFile(String file_name)
	{
		return sZipFile.getAssetFileDescriptor(file_name);
	}
}
