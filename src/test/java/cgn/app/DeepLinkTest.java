package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import cgn.app.fragments.ArrivalFragment;
import cgn.app.fragments.DepartureFragment;
import cgn.app.fragments.FlightSearchFragment;

import org.junit.Test;

public class DeepLinkTest extends AppTestBase {

	@Test
	public void anInAppLinkOpensTheTabItNames() {
		String[] links = { "goto1", "goto2", "goto3", "goto4" };
		for (int i = 0; i < links.length; i++) {
			// Maps index to tab: i = 1 gives "goto2" and expects tab 2. The link itself is the
			// assertion message.
			assertEquals(links[i], i + 1, currentTab(follow("app://in_app?native_ios=" + links[i])));
		}
		// The same parameter under another host is ignored.
		assertEquals(0, currentTab(follow("app://elsewhere?native_ios=goto2")));
	}

	@Test
	public void flightLinksOpenDeparturesArrivalsOrTheSearch() {
		TabActivity departures = follow("app://in_app?native_ios=goto00");
		assertEquals(0, currentTab(departures));
		assertTrue(shownList(departures) instanceof DepartureFragment);
		assertTrue(shownList(follow("app://in_app?native_ios=goto01")) instanceof ArrivalFragment);
		assertTrue(shownList(follow("app://in_app?native_ios=goto02")) instanceof FlightSearchFragment);
	}

	private static TabActivity follow(String link) {
		TabActivity activity = startTabs(new Intent().putExtra("target", link));
		// The tab switch is handled through the main looper, so it is idled before the tab is
		// read.
		shadowOf(activity.getMainLooper()).idle();
		return activity;
	}

	private static int currentTab(TabActivity activity) {
		return ((FragmentTabHost) activity.findViewById(R.id.tabHost)).getCurrentTab();
	}
}
