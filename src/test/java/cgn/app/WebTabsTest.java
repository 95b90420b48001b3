/*
 * Robolectric tests for the tabs that show web pages. Tabs 1 to 4 each load their own page, with
 * the device's user id added as a query string. The back key and up navigation both step one page
 * back through the WebView's history.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.webkit.WebView;

import cgn.app.util.UserUtil;

import org.junit.Test;

public class WebTabsTest extends AppTestBase {

	@Test
	public void eachWebTabLoadsItsPageWithTheUserId() {
		TabActivity activity = startTabs(new Intent());
		String uid = "?&tx_cgnapp_pi1[uid]=" + UserUtil.getUUID(activity);
		String[] pages = { "parking", "news", "coupons", "info" };
		// Tabs are checked from index 1; for example i = 2 selects tab 2 and expects pages[1],
		// "news".
		for (int i = 1; i <= 4; i++) {
			selectTab(activity, i);
			assertEquals("https://www.airport.example/app/" + pages[i - 1] + uid, webView(activity, i).getUrl());
		}
	}

	@Test
	public void backAndUpStepBackThroughThePages() {
		TabActivity activity = startTabs(new Intent());
		selectTab(activity, 2);
		WebView webView = webView(activity, 2);
		String start = webView.getUrl();
		// The web engine's part: the page loads, and the user follows two links on it.
		shadowOf(webView).pushEntryToHistory(start);
		shadowOf(webView).pushEntryToHistory("https://www.airport.example/app/news/1");
		shadowOf(webView).pushEntryToHistory("https://www.airport.example/app/news/2");

		// True means the activity handled the key itself: the page goes from news/2 back to news/1
		// instead of the activity closing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("https://www.airport.example/app/news/1", webView.getUrl());
		// Up steps back once more, to the first history entry, so canGoBack must then be false.
		activity.onSupportNavigateUp();
		assertEquals(start, webView.getUrl());
		assertFalse(webView.canGoBack());
	}

	/**
	 * Idling the main looper lets the tab's fragment be created and laid out before its WebView is
	 * looked up.
	 */
	private static void selectTab(TabActivity activity, int index) {
		((FragmentTabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(index);
		shadowOf(activity.getMainLooper()).idle();
	}

	private static WebView webView(TabActivity activity, int index) {
		return (WebView) tab(activity, index).getView().findViewById(R.id.webview);
	}
}
