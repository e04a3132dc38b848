/*
 * Renders promo HTML into a WebView that it builds in code. The page is the raw header, then the
 * cached page bodies whose ids are listed under the lowercased tab name, then any tab-specific
 * extras, then the raw footer. Header and footer are read once in onCreate, so UpdateList relies
 * on onCreate having run first. The page registers its notifier with the shared manager while
 * visible: onCreateView and onResume add it, and onPause removes it. Each notification re-renders
 * the page from the manager's static maps.
 */
package com.obnovia.promo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Promo extends Fragment
{
    private static final String BASE_URL = "file:///android_asset/";
    private static final String ENCODING = "utf-8";
    private static final String KEY_CONTENT = "PromoFragment:Content";
    private static final String MIME_TYPE = "text/html";
    private static final int WEB_VIEW_ID = 123;

    /**
     * This runs on the manager's timer thread, so the rebuild is posted to the UI thread, where
     * WebView must be used. It is skipped while the page has no view.
     */
    final PromoManager.IPromoNotifier notifier = new PromoManager.IPromoNotifier()
    {
	@Override
	public void showNotification(String count)
	{
	    getActivity().runOnUiThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (getView()!=null)
			UpdateList((WebView) getView().findViewById(WEB_VIEW_ID));
		}
	    });
	    
	}
    };

    
    /**
     * Holds a tab label such as News, which UpdateList lowercases to pick the id list. It survives
     * recreation through KEY_CONTENT.
     */
    String mTabName = "";
    String mHeader = "";
    String mFooter = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	StringBuilder header = new StringBuilder();
	StringBuilder footer = new StringBuilder();
	// Both resources are read whole with their line breaks dropped, because readLines appends
	// lines without separators. A failed read leaves that part empty.
	readLines(getResources().openRawResource(R.raw.header), header);
	readLines(getResources().openRawResource(R.raw.footer), footer);
	mHeader = header.toString();
	mFooter = footer.toString();
    }

    private WebView createView(LinearLayout ll)
    {
	WebView web = new WebView(getActivity());
	// The fixed id lets the notifier and onResume find this WebView again through getView().
	web.setId(WEB_VIEW_ID);
	// The pages come over plain http and are shown at a local file origin, so they run no script.
	web.getSettings().setJavaScriptEnabled(false);
	ll.setBackgroundColor(Color.WHITE);
	ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	ll.addView(web);
	return web;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	if (savedInstanceState != null)
	{
	    String tabName = savedInstanceState.getString(KEY_CONTENT);
	    if (tabName != null)
		mTabName = tabName;
	}

	LinearLayout ll = new LinearLayout(getActivity());
	final WebView vv = createView(ll);
	// Renders whatever is cached now, then subscribes so that later downloads refresh the page.
	UpdateList(vv);
	PromoManager.instance.addNotifier(notifier);


	return ll;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	outState.putString(KEY_CONTENT, mTabName);
    }

    public String getTabName()
    {
	return mTabName;
    }

    public void setTabName(String tab_name)
    {
	mTabName = tab_name;
    }

    void UpdateList(final WebView vv)
    {
	if (vv != null)
	{
	    StringBuilder html = new StringBuilder();

	    html.append(mHeader);

	    // Locale.ENGLISH makes the lowercasing independent of the device locale, so News maps to
	    // news on every device.
	    String tag = mTabName.toLowerCase(Locale.ENGLISH);
	    List<String> tag_ids = PromoManager.type_ids.get(tag);
	    if ("news".equals(tag))
	    {
		// the news tab shows offers first, then news
		List<String> offerIds = PromoManager.type_ids.get(PromoManager.OFFER);
		// A copy is made so that appending news ids never changes the list stored in the manager's
		// map. For example, offers [a,b] and news [c] render in the order a, b, c.
		List<String> newsTabIds = offerIds == null ? new ArrayList<String>() : new ArrayList<String>(offerIds);
		if (tag_ids != null)
		    newsTabIds.addAll(tag_ids);
		tag_ids = newsTabIds;
	    }
	    
	    if (tag_ids != null)
		for (String id : tag_ids)
		{
		    // Ids with no downloaded body are skipped, so a tab may show only the header and
		    // footer.
		    Pair<String, String> val = PromoManager.htmlCache.get(id);
		    if (val != null)
			html.append(val.second);
		}
	    
	    if("about".equals(tag))
	    {
		try
		{
		    Activity ac = getActivity();
		    if(ac != null) {
			PackageInfo pi;
			pi = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
			// For example, versionName 1.2 and versionCode 5 give the heading Ver. 1.2(5).
			String ver = "<H1>Ver. " + pi.versionName + "(" + pi.versionCode + ")</H1>";
			html.append(ver);
		    }
		}
		catch (PackageManager.NameNotFoundException e)
		{
		    e.printStackTrace();
		}
		
		
	    }
	    
	    html.append(mFooter);

	    // With the asset folder as base URL, relative links in the header and footer resolve to
	    // bundled assets.
	    vv.loadDataWithBaseURL(BASE_URL, html.toString(), MIME_TYPE, ENCODING, null);
	}
    }

    @Override
    public void onPause()
    {
	PromoManager.instance.removeNotifier(notifier);
	super.onPause();
    }

    @Override
    public void onResume()
    {
	super.onResume();
	// The view is found through its fixed id. If the lookup fails, a new WebView is created in a
	// fresh layout before rendering.
	WebView vv = (WebView) getView().findViewById(WEB_VIEW_ID);
	if (vv == null)
	{
	    LinearLayout ll = new LinearLayout(getActivity());
	    vv = createView(ll);
	}
	UpdateList(vv);
	PromoManager.instance.addNotifier(notifier);
    }

    /**
     * Returns false and prints the stack trace on any read error. Lines are joined with no newline
     * between them.
     */
    private static boolean readLines(InputStream inputStream, StringBuilder data)
    {
	try
	{
	    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
	    String line;
	    for (;;)
	    {
		line = br.readLine();
		if (line == null)
		    break;
		data.append(line);
	    }
	    br.close();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    return false;
	}
	return true;
    }

}
