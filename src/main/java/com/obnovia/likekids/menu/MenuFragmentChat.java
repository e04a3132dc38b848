/*
 * Menu tab for a separate chat app identified by a fixed package name. When the fragment's
 * activity is created, the tab launches that app if the package manager has a launch intent for
 * it. The join button and logo both open the app's store page. isChatInstalled and openStore are
 * static, so other code can use them with any Context.
 */
package com.obnovia.likekids.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnovia.likekids.R;

public class MenuFragmentChat extends MenuFragment implements View.OnClickListener{
	private static String s_chatAppID="com.obnovia.chatplus";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_fragment_chat, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 hookUI();
		 // The launch intent is null when the package is not installed, and then nothing starts.
		 Intent i=getActivity().getPackageManager().getLaunchIntentForPackage(s_chatAppID);
		 if (i!=null)
		 startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private  void hookUI(){
        View v=getView();
        if (v!=null){
        	v.findViewById(R.id.btnJoin).setOnClickListener(this);
        	v.findViewById(R.id.imgLogo).setOnClickListener(this);
        }
     }

    /**
     * This tab has no default action.
     */
    protected void defaultActionImpl() {
    }
    
    @Override
    public void onClick(View arg0) {
    	openStore(getActivity());
    }
    
    public static boolean isChatInstalled(Context ctx){
    	return ctx.getPackageManager().getLaunchIntentForPackage(s_chatAppID)!=null;
    }
    
    public static void openStore(Context ctx){
		try {
			// Uses the store's "market" URI scheme with the chat package as id.
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+s_chatAppID)));
		} catch (ActivityNotFoundException e) {
			// No store app on the device: nothing opens.
			e.printStackTrace();
		}
    }
}
