/*
 * Holds two helpers for the download screens. One checks whether DownloadService has been started
 * in this package. The other finds the text color that default notifications use by laying out a
 * sample notification and reading the color of its title view, working it out once and keeping it
 * in a static field for later calls.
 */
package com.obnovia.likekids;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DownloadUtils {

   /**
    * Counts a service only when it is DownloadService of this package and was started, not just
    * bound.
    */
   public static boolean IsDownloadServiceRunning(Context context) {
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningServiceInfo> list=manager.getRunningServices(Integer.MAX_VALUE);
      String pkgname=context.getPackageName();
      String srvname=DownloadService.class.getName();
      for (int i = 0; i < list.size(); i++) 
	  if ( pkgname.equals(list.get(i).service.getPackageName()) 
	       && srvname.equals(list.get(i).service.getClassName()) 
	       && list.get(i).started )
	      return true;
      return false;
  }




    /**
     * Marker placed as the sample notification's title so that its TextView can be found.
     */
    private final static String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";

    /**
     * Cached color. It stays null until found, so a search that finds nothing is tried again on
     * the next call.
     */
    private static Integer notification_text_color = null;

    /**
     * Searches for the TextView holding the marker and stores its default color.
     */
    private static boolean recurseGroup(ViewGroup gp, Context context) {
        // Searches depth-first: each child group is searched fully before later siblings, and the
        // first TextView holding the marker wins.
        final int count = gp.getChildCount();
        for (int i = 0; i < count; ++i) {
            if (gp.getChildAt(i) instanceof TextView) {
                final TextView text = (TextView) gp.getChildAt(i);
                final String szText = text.getText().toString();


                if ( COLOR_SEARCH_RECURSE_TIP.equals( szText )) {
                    
		    notification_text_color = text.getTextColors().getDefaultColor();

                    DisplayMetrics metrics=new DisplayMetrics();
                    WindowManager systemWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display d=systemWM.getDefaultDisplay();
                    d.getMetrics(metrics);

                    return true;
                }
            } else if (gp.getChildAt(i) instanceof ViewGroup) {
                if (recurseGroup( (ViewGroup)gp.getChildAt(i), context))
                    return true;
            }
        }
        return false;
    }
    
    private static void extractColors( Context context ) {
	if ( notification_text_color == null ) {
	    try{
		Notification ntf = new Notification();
		// The platform's default layout is filled in and applied to a throwaway LinearLayout,
		// giving real views whose colors can be read.
		ntf.setLatestEventInfo(context, COLOR_SEARCH_RECURSE_TIP, "Utest", null);
		LinearLayout group = new LinearLayout(context);
		ViewGroup event = (ViewGroup) ntf.contentView.apply(context, group);

		recurseGroup(event, context);
		group.removeAllViews();
	    }catch (Exception e){
		// If the layout cannot be built or read, black is used.
		notification_text_color = android.graphics.Color.BLACK;
	    }
	}
    }

    /**
     * Returns null when no view held the marker.
     */
    public static Integer GetNotificationTextColor(Context context){
	extractColors(context);
	return notification_text_color;
    }

}
