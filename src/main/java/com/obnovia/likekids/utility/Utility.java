/*
 * Collects static helpers for the app's screens. They wire or hide buttons, derive the target
 * language and locale from the package name, and decide which features a package offers from its
 * name and bundled assets. They also open the store page of the full version, hide the soft
 * keyboard and shuffle arrays. The package-name helpers take the language code to be the last
 * dot-separated segment, with "free" or "full" suffixes stripped where noted.
 */
package com.obnovia.likekids.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.obnovia.likekids.AssetIndex;
import com.obnovia.likekids.grammar.Defines;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Locale;
import java.util.Random;

public class Utility {

	/**
	 * Both overloads look the id up in their root and share one visibility rule in
	 * _hookImageButton.
	 */
	public static void hookImageButton(View v, int resID, View.OnClickListener listener)
	{
		ImageButton btnBack = (ImageButton)v.findViewById(resID);
		_hookImageButton(listener,btnBack);
	}
	
	public static void hookImageButton(Activity act, int resID, View.OnClickListener listener)
	{
		ImageButton btnBack = (ImageButton)act.findViewById(resID);
		_hookImageButton(listener,btnBack);
	}
	
	/**
	 * A missing button is ignored; a null listener hides the button entirely instead of leaving it
	 * visible but inert.
	 */
	private static void _hookImageButton(View.OnClickListener listener,ImageButton btnBack) {
		if( btnBack != null )
		{
			if( listener != null )
			{
				btnBack.setOnClickListener(listener);
				btnBack.setVisibility(View.VISIBLE);
			}
			else
			{
				btnBack.setVisibility(View.GONE);
			}
		}
	}
	
	public static void hookButton(View v, int resID, View.OnClickListener listener)
	{
		Button btnBack = (Button)v.findViewById(resID);
		_hookButton(listener, btnBack);
	}
	
	public static void hookButton(Activity act, int resID, View.OnClickListener listener)
	{
		Button btnBack = (Button)act.findViewById(resID);
		_hookButton(listener, btnBack);
	}
	
	private static void _hookButton(View.OnClickListener listener,Button btnBack) {
		if( btnBack != null )
		{
			if( listener != null )
			{
				btnBack.setOnClickListener(listener);
				btnBack.setVisibility(View.VISIBLE);
			}
			else
			{
				btnBack.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Package name fragments whose packages report isTypeAvailable as false.
	 */
	static final private String[] s_no_text = {".cn", ".ko", ".jp"};

	public static boolean		isTypeAvailable(Context ctx) 
	{
		String pkg_name = ctx.getPackageName();
		// For example, "com.obnovia.likekids.jpfree" contains ".jp", so the result is false.
		for( String s : s_no_text )
		{
			if( pkg_name.contains(s) )
			{
				return false;
			}
		}
		return true;
	}
	
	public static boolean 		isAlphabetAvailable(Context ctx) 
	{
		// True when the asset index lists the alphabet letters file.
		AssetIndex idx = AssetIndex.getAssets(ctx.getAssets() );
		return idx.isAssetExists("abc/letters.txt.utf8");
	}

	/**
	 * True only when the device language differs from the package's last name segment and the
	 * assets hold a "tenses" entry with that language's name. For example, package
	 * "com.obnovia.likekids.de" on an "en" device looks for "tenses/en".
	 */
	public static boolean isTensesAvailable(Context ctx) 
	{
		boolean fLocaleFound = false;
		String appFull = ctx.getPackageName();
		// Takes everything after the last dot with no "free" stripping, so
		// "com.obnovia.likekids.defree" gives "defree".
		String appTarget = appFull.substring(appFull.lastIndexOf(".") + 1);
		String locale = Locale.getDefault().getLanguage();

		// no target as locale
		if( !appTarget.equals(locale) )
		{
			try {
				AssetIndex idx = AssetIndex.getAssets(ctx.getAssets() );
				// get directory list
				String[] flists = idx.list("tenses");
				// The list comes from the asset index, not a directory scan; an IOException leaves
				// the result false.
				if (flists.length != 0) 
				{
					for (String s : flists) 
					{
						if (s.equals(locale)) 
						{
							fLocaleFound = true;
							break;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		
		return fLocaleFound;
	}

    public static boolean 		isChatAvailable(Context ctx) 
	{
		// Always false, whatever the context.
		return false;
	}

    public static String 		getTargetLanguage( Context ctx )
    {
    	String pkgName = ctx.getPackageName();
    	// Every "free" is removed, so "com.obnovia.likekids.esfree" gives "es".
    	pkgName = pkgName.replace( "free", "" );
    	// With no dot the whole remaining name is returned, since lastIndexOf gives -1 and the
    	// substring starts at 0.
    	return pkgName.substring( pkgName.lastIndexOf(".")+1 );
    }
    
	public static void 	buyFull(Context aCtx) 
	{
		// replaceAll treats "free" as a regex, which here matches the same literal text.
		String pkgName = aCtx.getPackageName().replaceAll("free", "");
		if( com.obnovia.likekids.grammar.Defines.Market.ANDROID.equals(Defines.s_market) )
		{
			// the full Spanish version has its own package
			if (pkgName.equals("com.obnovia.likekids.es")) {
				pkgName = "com.obnovia.likekids.esfull";
			}
		}
		try {
			// Markets other than the two handled open nothing; a failure to start the activity is
			// only logged.
			if( com.obnovia.likekids.grammar.Defines.Market.ANDROID.equals(Defines.s_market) )
			{
				aCtx.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + pkgName)));
			}
			else if( com.obnovia.likekids.grammar.Defines.Market.AMAZON.equals(Defines.s_market) )
			{
				aCtx.startActivity(new Intent("android.intent.action.VIEW",
					    Uri.parse("amzn://apps/android?p=" + pkgName)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Locale getTrgLocale(Context ctx) {
		String pkg_name = ctx.getPackageName();
		// For example, "com.obnovia.likekids.grfree" becomes "gr", which is then mapped to "el".
		String lang_code = pkg_name.replaceAll("com.obnovia.likekids.",
				"");

		lang_code = lang_code.replaceAll("free", "");
		lang_code = lang_code.replaceAll("full", "");
		Locale locale;
		// jp and cn map to predefined locales; every other code becomes a language-only locale
		// after the renames below.
		if (lang_code.equals("jp")) {
			locale = Locale.JAPANESE;
		}
		else if (lang_code.equals("cn")) {
			locale = Locale.CHINESE;
		} else {
			if (lang_code.equals("gr")) {
				lang_code = "el";
			}
			if (lang_code.equals("dk")) {
				lang_code = "da";
			}
			// "la" package uses the es locale
			if( lang_code.equals("la") )
			{
				lang_code = "es";
			}
			locale = new Locale(lang_code);
		}
		return locale;
	}

	
	public static void hideKeyboard(Activity ctx) 
	{
	    if( ctx != null ) {
	        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	        View view = ctx.getCurrentFocus();
        if (view == null)
        {
            // A fresh view gives a window token to pass even when nothing has focus.
            view = new View(ctx);
        }

	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	/**
	 * Shuffling arrays of any type 
	 */
	public static final void shuffle(Object array)
	{
	        // A non-array argument is ignored. Reflection lets primitive arrays work too. Each
	        // index is swapped with a random position up to it, so every order is equally likely.
	        if (array.getClass().isArray())
	        {
	                int i;
	                Random rgen = new Random();
	                // Array.getLength works for primitive and object arrays alike.
	                int length = Array.getLength(array);
	                for ( i = 0; i < length; i++ )
	                {
	                        // nextInt(i + 1) picks from 0 through i, so for i = 0 the element
	                        // swaps with itself.
	                        int position = rgen.nextInt(i + 1);
	                        Object tmp = Array.get(array,i);
	                        Array.set(array, i, Array.get(array,position));
	                        Array.set(array, position, tmp);
	                }
	        }
	}

	
}
