/*
 * Locates and opens an expansion zip on external storage and reads bitmaps and file descriptors
 * from it through static state. initialize records the expected file name, size and directory.
 * findZip can then search that directory for any file of the expected size, and openZip opens the
 * recorded file. extractZipBitmap and getAssetFileDescriptor have a zip to read only after openZip
 * succeeds. A recorded size of zero marks the data as embedded instead of zipped.
 */
package com.obnovia.likekids.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.obnovia.likekids.grammar.Defines;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class FSUtil
{
	/**
	 * Decided once from the market setting; it selects the obb directory and the "main" name
	 * prefix used when searching.
	 */
	private static boolean		  sGoogleStorage = com.obnovia.likekids.grammar.Defines.Market.ANDROID.equals( Defines.s_market );
	private static ZipResourceFile sZipFile;
	private static String		  sDataDir = "";
	private static String 		  sZipName = "";
	/**
	 * The expected zip length; findZip and isZipOutdated compare file lengths against it.
	 */
	private static long			  sZipSize = 0;
	
	public static boolean 	isGoogleStorageUsed()
	{
		return sGoogleStorage;
	}
	
	public static String	combine(String path1, String path2)
	{
	    File file1 = new File(path1);
	    File file2 = new File(file1, path2);
	    return file2.getPath();
	}
	
	public static boolean	isDataEmbedded()
	{
		return (0 == sZipSize);
	}
	
	public static String getZipFN()
	{
		return sZipName;
	}
	
	public static void deleteZip()
	{
		String zipFN = FSUtil.getZipFN();
		if( 0 != zipFN.length() )
		{
			File del = new File( zipFN );
			if( del.exists() )
			{
				del.delete();
			}
		}
	}
	
	/**
	 * On success sZipName becomes the first match in listing order, replacing the name set by
	 * initialize.
	 */
	public static boolean findZip()
	{
		FilenameFilter filter = null;
		if( isGoogleStorageUsed() )
		{
			filter = new FilenameFilter()
		    {
		        @Override
		        public boolean accept(File dir, String name)
		        {
		    		 return (name.startsWith("main") &&
		    				new File(dir, name).length() == sZipSize);
		        }
		    };
		}
		else
		{
			filter = new FilenameFilter()
		    {
		        @Override
		        public boolean accept(File dir, String name)
		        {
		    		 return (new File(dir, name).length() == sZipSize);
		        }
		    };
		}
	    File[] files = new File(sDataDir).listFiles(filter);
	    if( files != null && files.length != 0 )
	    {
	        sZipName = files[0].toString();
	    	return true;
	    }
	    return false;
	}
	
	public static String getDataDir(Context aContext)
	{
		String pkg_name = aContext.getApplicationContext().getPackageName();
		// For example, package p yields <external storage>/Android/obb/p when Google storage is
		// used.
		String subdir = isGoogleStorageUsed() ? "/Android/obb/" : "/Android/data/";
		String data_dir = combine( Environment.getExternalStorageDirectory().getAbsolutePath(), subdir + pkg_name);
		return data_dir;
	}
	
	public static void initialize(Context ctx, String zipFN, long zipSize)
	{
		// An empty name leaves every field at its previous value, so the data stays treated as
		// embedded if no size was ever set.
		if( 0 != zipFN.length() )
		{
			sZipSize = zipSize;
			sDataDir = getDataDir( ctx );
			sZipName = combine(sDataDir, zipFN);
			(new File(sDataDir)).mkdirs();
		}
	}
	
	public static boolean	isReady()
	{
		return sZipFile != null;
	}
	
	public static boolean 	openZip()
	{
		try {
			File tmp = new File( FSUtil.sZipName );
			if( tmp.exists() )
			{
				sZipFile = new ZipResourceFile( FSUtil.sZipName );
				return true;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	public static Bitmap extractZipBitmap(String file)
	{
		InputStream in;
		Bitmap ret;
		try {
			// Get the input stream for the asset by using ZipResourceFile helper
			// methods
			in = sZipFile.getInputStream(file);

			// Decode the stream as a Bitmap
			ret = BitmapFactory.decodeStream(in);
			if (ret == null) {
				Log.e("zip", "Image " + file + " was not decoded");
			}
			in.close();
		} catch (IOException e) {
			// If asset fails to load, log error and return null
			Log.e("zip", "Failed to load image " + file + " due to " + e.toString());
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	public static AssetFileDescriptor getAssetFileDescriptor(String fn)
	{
		AssetFileDescriptor fd = sZipFile.getAssetFileDescriptor(fn);
		return fd;
	}

	/**
	 * True only when a file exists at the recorded name with a length other than sZipSize; a
	 * missing file does not count as outdated.
	 */
	public static boolean isZipOutdated()
	{
		File curZip = new File(sZipName);
		if( curZip.exists() &&
			curZip.length() != sZipSize )
		{
			return true;
		}
		return false;
	}
}
