/*
 * Static helpers for the app. They build the app's files path on external storage and wire
 * buttons, hiding those without a listener. They look up the APK path and decide feature
 * availability from the package name, device locale, device model and assets. They open the
 * keyboard language settings, trying several activities in turn, and shuffle any array in place
 * through reflection.
 */
package com.obnovia.likekids;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Locale;
import java.util.Random;

public class Utility 
{
	public static String getCardPath(final Context ctx) 
    {  
        // Yields the external storage root plus "/Android/data/", the package name and "/files".
        return new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Android/data/").append(ctx.getPackageName()).append("/files").toString();  
    }  

	/**
	 * A null listener hides the button with GONE, otherwise it is set and shown; a missing id is
	 * ignored. The overloads differ only in the view they search and the button type.
	 */
	public static void hookImageButton(View v,int id,View.OnClickListener listener)
	{
		ImageButton btnBack = (ImageButton)v.findViewById(id);
		if (btnBack!=null)
		{
			if (listener!=null)
				btnBack.setOnClickListener(listener);
			btnBack.setVisibility(listener!=null ? View.VISIBLE : View.GONE);
		}
	}
	
	public static void hookImageButton(Activity v,int id,View.OnClickListener listener)
	{
		ImageButton btnBack = (ImageButton)v.findViewById(id);
		if (btnBack!=null)
		{
			if (listener!=null)
				btnBack.setOnClickListener(listener);
			btnBack.setVisibility(listener!=null ? View.VISIBLE : View.GONE);
		}
	}

	public static void hookButton(View v,int id,View.OnClickListener listener)
	{
		Button btnBack = (Button)v.findViewById(id);
		if (btnBack!=null)
		{
			if (listener!=null)
				btnBack.setOnClickListener(listener);
			btnBack.setVisibility(listener!=null ? View.VISIBLE : View.GONE);
		}
	}

	public static void hookButton(Activity v,int id,View.OnClickListener listener)
	{
		Button btnBack = (Button)v.findViewById(id);
		if (btnBack!=null)
		{
			if (listener!=null)
				btnBack.setOnClickListener(listener);
			btnBack.setVisibility(listener!=null ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns the package's sourceDir, or an empty string if the package lookup fails.
	 */
	public static String getApkFilename(Context cxt)
	{
		String apkFilename = "";
		PackageInfo packageInfo;
		try 
		{
			packageInfo = cxt.getPackageManager().getPackageInfo(cxt.getApplicationContext().getPackageName(), 0);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			return apkFilename;
		}
		apkFilename = packageInfo.applicationInfo.sourceDir;
		return apkFilename;
	}

	/**
	 * Package-name substrings for which isTypeAvailable returns false.
	 */
	private static final String s_no_text[] = 
	{
		".cn",
		".ko",
		".jp"
	};
	
	public static boolean isLangSettingsAvailable(Context ctx)
	{
		// True only when the SDK level is at least GINGERBREAD and the device model equals the
		// string compared below.
		final boolean bVer9  = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
		final boolean isAmaz = android.os.Build.MODEL.equals("Kindle Fire");  
		return isAmaz && bVer9;
	}
	
	public static boolean isAssetExists(Context ctx, String assetName)
	{
		boolean exists = true;
		try
		{
			// Opening and closing is enough; any IOException counts as missing.
			ctx.getAssets().open(assetName).close();
		}
		catch(IOException io)
		{
			io.printStackTrace();
			exists = false;
		}
		return exists;
	}
	
	public static boolean isTypeAvailable(Context ctx)
	{
		String pkg_name = ctx.getPackageName();
		for (String ending : s_no_text)
		{
			// Matches anywhere in the name, so "a.b.cnx" also contains ".cn".
			if (-1!=pkg_name.indexOf(ending))
				return false;
		}
		return true;
	}
	
	public static boolean isAlphabetAvailable(Context ctx)
	{
		return isAssetExists(ctx,"abc/letters.txt.utf8");
	}

	/**
	 * False for packages ending in "free" or when the device language equals the last package
	 * segment; otherwise true only if the "tenses" asset folder has an entry named exactly like
	 * the device language code.
	 */
	public static boolean isTensesAvailable(Context ctx)
	{
		String packageName = ctx.getPackageName();
		if( packageName.endsWith( "free" ) )
			return false;
		
		String appLanguage = packageName.substring( packageName.lastIndexOf( "." ) + 1 );
		String language = Locale.getDefault().getLanguage();
		
		if( appLanguage.equals( language ) )
			return false;
		
		AssetManager mgr = ctx.getAssets();
		try 
		{
			String str[] = mgr.list( "tenses" );
			if( str.length == 0 )
				return false;
			
			for (String s : str) 
			{
				if( s.equals( language ) )
					return true;
			}
		}
		catch( java.io.IOException ex )
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public static String getTargetLanguage(Context ctx)
	{
		String packageName = ctx.getPackageName();
		// Removes "free" and "mem" anywhere before taking the last segment, e.g. "a.b.defree"
		// becomes "a.b.de" and yields "de".
		packageName = packageName.replace("free", "");
		packageName = packageName.replace("mem", "");
		
		String appLanguage = packageName.substring( packageName.lastIndexOf( "." ) + 1 );
		return appLanguage;
	}
	
	/**
	 * Tries three activity names in order, each failure falling to the next; if all fail nothing
	 * happens.
	 */
	public static void callLangSettings(Context cxt)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try
		{
			intent.setClassName("com.android.inputmethod.latin","com.android.inputmethod.latin.InputLanguageSelection");
			cxt.startActivity(intent);
		}
		catch (Exception e)
		{
			try
			{
				intent.setClassName("com.android.inputmethod.latin","com.android.inputmethod.latin.INPUT_LANGUAGE_SELECTION");
				cxt.startActivity(intent);
			}
			catch (Exception ex)
			{
				try
				{
					intent.setClassName("com.android.inputmethod.latin", "com.android.inputmethod.latin.Settings");
					cxt.startActivity(intent);
				}
				catch (Exception ex1)
				{
				}
			}
		}
	}
	
	/**
	 * java.lang.reflect.Array lets this handle primitive arrays such as int[], boxing each value;
	 * a non-array is left unchanged, and null throws NullPointerException.
	 */
	public static final void shuffle(Object array) 
	{
		 // If the passed object is an array
		 if ( array.getClass().isArray() ) 
		 {
		        // Random number generator
		        Random rgen = new Random();
		        int index, l = Array.getLength(array);
		        // Traverse the array from lowest to highest index element
		        for ( int i=0; i<l; i++ ) 
		        {
		            // Get a random index up to i, so every order is equally likely
		            index = rgen.nextInt( i + 1 );
		            // Get the i th element of the array
		            Object temp = Array.get(array, i);
		            // Set the i th element to a randomly selected element
		            Array.set(array, i, Array.get(array, index));
		            // Set the randomly selected element to the i th element (swap)
		            Array.set(array, index, temp);
		        }
		   }
	}
}
