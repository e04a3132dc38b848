/*
 * Robolectric tests of how the grammar screen fetches promo pages. A CatalogServer serves the page
 * files in stubs/catalog on loopback, and the app reaches it through the JVM's HTTP proxy
 * properties. The network type is faked through the ConnectivityManager shadow. The tests cover
 * the new-page count on the notification label, the pages shown in each tab, pages kept for a
 * later start, a page that fails to load, and that nothing is fetched over mobile data.
 * PromoManager.instance is shared across tests, so setup zeroes its count and teardown cancels its
 * timer.
 */
package com.obnovia.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnovia.likekids.grammar.Main;
import com.obnovia.stubs.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Locale;

/** About and news of the standalone grammar screen, fetched from the catalogue stand-in over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class PromoTabsTest {

	private CatalogServer server;
	/**
	 * Proxy settings found before the test, put back in restore().
	 */
	private String proxyHost, proxyPort;

	@Before
	public void catalogueOverWiFi() throws Exception {
		Locale.setDefault(new Locale("ru"));
		server = new CatalogServer(new File("stubs/catalog"));
		// Port 0 makes the server pick a free port, which is then used as the proxy port.
		int port = server.start(0);
		// The earlier values are saved before the proxy is pointed at the server, so teardown can
		// return them.
		proxyHost = System.getProperty("http.proxyHost");
		proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// counts start from zero in a new process
		PromoManager.instance.newCount = 0;
	}

	/**
	 * Makes a connected network of the given type the active one for the whole application.
	 */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void restore() {
		// the manager's timer outlives the test's activities: stop it with the test
		PromoManager.instance.mTimer.cancel();
		server.stop();
		restore("http.proxyHost", proxyHost);
		restore("http.proxyPort", proxyPort);
	}

	private static void restore(String key, String value) {
		// A null value means the property was unset before; it is cleared rather than set, because
		// System.setProperty rejects a null value.
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	/**
	 * Selects the pager position and idles the looper so the page's fragment exists. It then finds
	 * the Promo whose tab name matches CONTENT[position] and returns the HTML last loaded into its
	 * WebView, id 123. Every fragment is cast to Promo, so any other fragment would throw. A
	 * position with no matching fragment fails the test.
	 */
	private static String page(PromoTabs tabs, int position) {
		((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(position);
		ShadowLooper.idleMainLooper();
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			Promo promo = (Promo) f;
			if (promo.getTabName().equals(PromoManager.CONTENT[position])) {
				WebView web = (WebView) promo.getView().findViewById(123);
				// pages fetched over plain http run no script
				assertFalse(web.getSettings().getJavaScriptEnabled());
				return shadowOf(web).getLastLoadDataWithBaseURL().data;
			}
		}
		throw new AssertionError("no page " + position);
	}

	private static Main startAndFetch() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView notify = (TextView) main.findViewById(com.obnovia.likekids.grammar.R.id.lbl_notify);
		// Wi-Fi comes up once the screen runs (the start has stopped any earlier timer); the manager
		// polls on its own timer thread (after 1 s, then every 10 s): wait for the count, bounded
		network(ConnectivityManager.TYPE_WIFI);
		// Sleeps 100 ms per round and idles the main looper so label updates posted from the timer
		// thread run. The asserts after the loop report the failure if 30 s pass first.
		for (long end = System.currentTimeMillis() + 30000; !"4".contentEquals(notify.getText())
				&& System.currentTimeMillis() < end; Thread.sleep(100))
			ShadowLooper.idleMainLooper();
		assertEquals("4", notify.getText().toString());
		assertEquals(View.VISIBLE, notify.getVisibility());
		return main;
	}

	private static PromoTabs openAbout(Main main) {
		main.findViewById(com.obnovia.likekids.grammar.R.id.BtnInfo).performClick();
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(PromoTabs.class.getName(), about.getComponent().getClassName());
		// Robolectric only records the start, so the activity is built from the captured intent.
		PromoTabs tabs = Robolectric.buildActivity(PromoTabs.class, about).setup().get();
		ShadowLooper.idleMainLooper();
		return tabs;
	}

	@Test
	public void newsAreFetchedCountedAndShownOnTheirPages() throws Exception {
		Main main = startAndFetch();
		PromoTabs tabs = openAbout(main);
		// Opening the about screen hides the notification label.
		assertEquals(View.GONE, main.findViewById(com.obnovia.likekids.grammar.R.id.lbl_notify).getVisibility());

		String news = page(tabs, 0);
		assertTrue(news, news.startsWith("<html><head><meta charset=\"utf-8\"></head><body>"));
		assertTrue(news, news.endsWith("</body></html>"));
		// On the news page, "All lessons unlocked" must come before "New lessons are ready".
		assertTrue(news, news.contains("All lessons unlocked")
				&& news.indexOf("All lessons unlocked") < news.indexOf("New lessons are ready"));
		assertTrue(page(tabs, 1).contains("Try our alphabet and writing course"));
		String aboutPage = page(tabs, 2);
		assertTrue(aboutPage, aboutPage.contains("A language course for children") && aboutPage.contains("Ver. 1.27(36)"));
	}

	@Test
	public void fetchedPagesAreKeptForTheNextStart() throws Exception {
		startAndFetch();
		network(ConnectivityManager.TYPE_MOBILE);

		// The second menu starts on mobile data, where nothing is fetched, so the news shown must
		// be the pages saved by the first start.
		PromoTabs tabs = openAbout(Robolectric.buildActivity(Main.class).setup().get());
		assertTrue(page(tabs, 0).contains("New lessons are ready"));
	}

	@Test
	public void aPageThatFailsToLoadIsNeitherCountedNorKept() throws Exception {
		// a catalogue that lists two pages and gives only the first
		HttpServer half = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Lists news pages 101 and 999 but serves only a query starting with page_id=101&. Any
		// other page gets a 404 with no body.
		half.createContext("/", ex -> {
			boolean list = ex.getRequestURI().getPath().startsWith("/get_pages.php");
			byte[] body = (list ? "news,101,news,999" : "<p>New lessons</p>").getBytes("UTF-8");
			boolean found = list || ex.getRequestURI().getQuery().startsWith("page_id=101&");
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				ex.getResponseBody().write(body);
			ex.close();
		});
		half.start();
		try {
			System.setProperty("http.proxyPort", String.valueOf(half.getAddress().getPort()));
			network(ConnectivityManager.TYPE_WIFI);
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			// the poll ends by saving what it fetched
			for (long end = System.currentTimeMillis() + 30000; !main.getFileStreamPath("newsHtmls").exists()
					&& System.currentTimeMillis() < end; Thread.sleep(100))
				ShadowLooper.idleMainLooper();
			// Only page 101 is kept and counted; the page that got a 404 is in neither.
			assertEquals(Collections.singleton("101"), PromoManager.htmlCache.keySet());
			assertEquals(1, PromoManager.instance.newCount);
		} finally {
			half.stop(0);
		}
	}

	@Test
	public void nothingIsFetchedOverMobileData() {
		network(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildActivity(Main.class).setup();

		// Over mobile data, downloadNews returns -1 and the cache stays empty.
		assertEquals(-1, PromoManager.instance.downloadNews());
		assertTrue(PromoManager.htmlCache.isEmpty());
	}
}
