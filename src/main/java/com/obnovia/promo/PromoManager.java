/*
 * Downloads, caches and saves promo HTML pages through one shared instance, and tells registered
 * listeners when new pages arrive. init stores the activity and app identity, then getNews reloads
 * the cache from a private file, or from a bundled asset when no file exists. getNews also starts
 * a timer that tries downloadNews every ten seconds after a one-second delay. A successful list
 * reply cancels the timer, rebuilds the type-to-ids map, drops cached pages that are no longer
 * listed, fetches missing pages one by one and writes the cache back to disk. The two static maps
 * are written on the timer thread and read by the pages on the UI thread.
 */
package com.obnovia.promo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.obnovia.net.HttpReq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class PromoManager
{
    /**
     * Tab labels in page order. The pager uses their count as its page count, and each page
     * lowercases its label to look up type_ids.
     */
    public final static String[] CONTENT = { "News", "Apps", "About" };
	private static final String NEWS_HTMLS = "newsHtmls";
	public static final String OFFER = "offers";
	static final String sBaseUrl = "http://catalog.example/get_pages.php/";
	static final String sGetListUrl = sBaseUrl + "?appCode=%s";
    	static final String sGetListUrlByTags = sBaseUrl + "?appOS=%s&appPack=%s&appLang=%s";
	static final String sGetDataUrl = "http://catalog.example/get_page.php/?page_id=%s&pack=%s";


    public final static PromoManager instance = new PromoManager();
    /**
     * Maps a page id to a (type, html) pair. It is filled from disk by loadNews and from the
     * network by downloadNews.
     */
    public final static Map<String, Pair<String, String>> htmlCache = new HashMap<String, Pair<String, String>>();
    /**
     * Maps a type name to its page ids, in server order after a download or in file order when
     * filled by loadNews.
     */
    public final static Map<String, List<String>> type_ids = new HashMap<String, List<String>>();
    /**
     * Limits downloadNews to one list fetch per init. It is set before the request and reset only
     * when the request fails, and init clears it so a fresh download can run.
     */
    static boolean loadStarted = false;

    private Activity app;
    private String appId;

    // The timer thread notifies while the pages add and remove themselves on the UI thread.
    private Set<IPromoNotifier> notifiers = new CopyOnWriteArraySet<IPromoNotifier>();
    Timer mTimer;
    /**
     * Counts pages fetched since the tab screen last reset it to zero. Notifications go out only
     * while it is positive.
     */
    public int newCount = 0;

    private ConnectivityManager mConnectivityManager;
	private boolean mOverWiFiOnly = true;
	private boolean mIsConnected;
	private boolean mIsCellularConnection;
	private String mAppType;
	private String mAppPackage;
	private String mAppLang;
	
	
	public interface IPromoNotifier
    {
	void showNotification(String count);
    }

    public boolean isWiFi()
    {
	return mIsConnected && !mIsCellularConnection;
    }

    /**
     * Tag-based setup: passing a null appId makes downloadNews build its list URL from type,
     * package and language.
     */
    public static void init(Activity app, String _apptype, String _apppack, String _applang, boolean _over_wifi_only)
    {
	init(app, null, _over_wifi_only);
	instance.mAppType = _apptype;
	instance.mAppPackage = _apppack;
	instance.mAppLang = _applang;
    }
    
    public static void init(Activity app, String appId, boolean _over_wifi_only)
    {
	instance.app = app;
	instance.appId = appId;
	instance.mOverWiFiOnly = _over_wifi_only;
	// Clearing type_ids makes loadNews rebuild it from the stored file.
	type_ids.clear();
	loadStarted = false;
	instance.getNews();
    }

    private static String getData(String id)
    {
	// Any status other than 200 gives null, and the caller then leaves that id out of the cache.
	HttpReq.Response res = HttpReq.sendGet(String.format(sGetDataUrl, id, instance.mAppPackage));
	if (HttpURLConnection.HTTP_OK != res.code)
	    return null;
	return res.response;
    }

    public boolean removeNotifier(IPromoNotifier notifier)
    {
	return notifiers.remove(notifier);
    }

    public void addNotifier(IPromoNotifier notifier)
    {
	notifiers.add(notifier);

    }

    public void saveNews()
    {
	try
	{
	    // MODE_PRIVATE truncates the file, so each save rewrites the whole cache.
	    FileOutputStream fOut = app.openFileOutput(NEWS_HTMLS, Context.MODE_PRIVATE);
	    DataOutputStream dos = new DataOutputStream(fOut);

	    // count, then per entry: id, type, html length, html bytes
	    int count = htmlCache.size();
	    dos.writeInt(count);
	    for (Map.Entry<String, Pair<String, String>> pair : htmlCache.entrySet())
	    {
		String key = pair.getKey();
		dos.writeUTF(key);
		Pair<String, String> p = pair.getValue();
		dos.writeUTF(p.first);
		// The body is written with a length prefix rather than writeUTF, which cannot hold strings
		// whose encoded form exceeds 65535 bytes. Both getBytes here and new String in loadNews
		// use the platform default charset.
		byte[] buff = p.second.getBytes();
		dos.writeInt(buff.length);
		dos.write(buff);
	    }
	    dos.flush();
	    dos.close();
	    fOut.close();
	}
	catch (IOException ioe)
	{
	    ioe.printStackTrace();
	}
    }
    
    
    
    @SuppressWarnings("resource")
    public void loadNews()
    {
	// type_ids is filled from the file only when it is empty, so a list that is already built
	// stays as it is.
	boolean fillTypeIds = type_ids.isEmpty();
	htmlCache.clear();
	try
	{
	    InputStream fIn;
	    // The bundled asset must use the same binary layout that saveNews writes.
	    if (app.getFileStreamPath(NEWS_HTMLS).exists())
		fIn = app.openFileInput(NEWS_HTMLS);
	    else
		fIn = app.getAssets().open("embed_news");

	    DataInputStream dis = new DataInputStream(fIn);
	    // A short or unreadable stream ends in an IOException, which is ignored, and the entries
	    // read up to that point are kept.
	    int count = dis.readInt();
	    for (int i = 0; i < count; i++)
	    {
		String id = dis.readUTF();
		String type = dis.readUTF();
		int len = dis.readInt();
		byte[] buff = new byte[len];
		dis.readFully(buff);
		String html = new String(buff);
		htmlCache.put(id, new Pair<String, String>(type, html));
		if (fillTypeIds)
		    addTypeId(type, id);
	    }
	    dis.close();
	    fIn.close();
	}
	catch (IOException e)
	{
	}
	
    }

    public  void getNews()
    {
	loadNews();

	// Cancelling any earlier timer keeps a repeated init from leaving two repeating tasks.
	if (mTimer != null)
	{
	    mTimer.cancel();
	    mTimer.purge();
	}
	mTimer = new Timer();
	// Repeats every 10000 ms after a first delay of 1000 ms until downloadNews cancels it on
	// success. Throwable is caught so that one failure cannot end the timer thread.
	mTimer.schedule(new TimerTask()
	{
	    @Override
	    public void run()
	    {
		try
		{
		    downloadNews();
		    updateNotify();
		}
		catch (Throwable e)
		{
		    e.printStackTrace();
		}
	    }
	}, 1000, 10000);
    }

    private void updateNetworkState()
    {
	try
	{
	    if (mConnectivityManager == null)
	    {
		mConnectivityManager = (ConnectivityManager) app.getSystemService (Context.CONNECTIVITY_SERVICE);
	    }
	    NetworkInfo active_network_info = mConnectivityManager.getActiveNetworkInfo();
	    if (active_network_info!=null)
	    {
		mIsConnected = active_network_info.isConnected();
		int network_type = active_network_info.getType();
		// Bluetooth, Wi-Fi and Ethernet count as non-cellular, and every other type, such as
		// mobile, counts as cellular.
		switch (network_type)
		{
		    case ConnectivityManager.TYPE_BLUETOOTH:
		    case ConnectivityManager.TYPE_WIFI:
		    case ConnectivityManager.TYPE_ETHERNET: mIsCellularConnection = false;
		    break;
		    default: mIsCellularConnection = true;
		}
	    }
	    else
	    {
		mIsConnected = false;
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }
    
    public boolean canLoad()
    {
	updateNetworkState();
	// When mOverWiFiOnly is false, this returns true even with no active network.
	return !mOverWiFiOnly || isWiFi();
    }
    
    public int downloadNews()
    {
	// Returns -1 when a download has already started or is not allowed on the current network.
	if (loadStarted || !canLoad())
	    return -1;
		
	loadStarted = true;
		
	int res = -1;
	String url;
	if (appId != null)
	    url = String.format(sGetListUrl, appId);
	else
	    url = String.format(sGetListUrlByTags, mAppType, mAppPackage, mAppLang);
	HttpReq.Response r = HttpReq.sendGet(url);
	if (r != null && HttpURLConnection.HTTP_OK == r.code)
	{
	    String data = r.response;
	    // Cancelling from inside the running task lets the current run finish while stopping all
	    // later runs.
	    mTimer.cancel();
	    mTimer.purge();

	    // response is a comma separated list of type,id pairs
	    data = data.replace("\n", "");
	    // For example, the reply news,12,offers,7 gives four tokens. The set holds types and ids
	    // alike, so a cached id is kept if it appears anywhere in the reply.
	    String[] tokens = data.split(",");
	    Set<String> newN = new HashSet<String>(Arrays.asList(tokens));
	    List<String> oldN = new ArrayList<String>(htmlCache.keySet());
	    for (String k : oldN)
	    {
		if (!newN.contains(k))
		{
		    htmlCache.remove(k);
		}
	    }
	    
	    type_ids.clear();
	    // Tokens are read in type,id pairs, and an odd trailing token is ignored.
	    for (int i = 0; i + 1 < tokens.length; i += 2)
	    {
		String type = tokens[i];
		String id = tokens[i + 1];
		addTypeId(type, id);
	    }

	    for (Map.Entry<String, List<String>> type_idList : type_ids.entrySet())
	    {
		for (String id : type_idList.getValue())
		{
		    // Only pages not already cached are fetched, so bodies loaded from disk are reused.
		    // Each new body raises newCount and notifies at once, so open pages refresh one page
		    // at a time.
		    if (!htmlCache.containsKey(id))
		    {
			String html = getData(id);
			if (html != null)
			{
			    htmlCache.put(id, new Pair<String, String>(type_idList.getKey(), html));
			    newCount++;
			    updateNotify();
			}
			else
			    System.out.println("null "+id);
		    }
		}
	    }
	    saveNews();
	    // Returns the running total of new pages, not only those fetched by this call.
	    res = newCount;
	}
	else
	{
	    loadStarted = false;
	}
	return res;
    }

    private void addTypeId(String type, String id)
    {
	List<String> list = type_ids.get(type);
	if (list == null)
	{
	    list = new ArrayList<String>();
	    type_ids.put(type, list);
	}
	list.add(id);
    }
    
    
    private void updateNotify()
    {
	// While newCount is zero no listener is told, so the call after each timer run stays silent
	// until a new page has arrived.
	if (newCount > 0)
	    for (IPromoNotifier notifier : notifiers)
		if (notifier != null)
		    notifier.showNotification(String.valueOf(newCount));
    }

}
