/*
 * Starts the tabs and waits for the departures to load. It then checks that Firebase Analytics
 * carries the app's UUID as the user id and has recorded the Departure screen.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cgn.app.util.UserUtil;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

public class AnalyticsTest extends AppTestBase {

	@Test
	public void screensAreReportedWithTheUserIdAsUserId() {
		TabActivity activity = startTabs(new Intent());
		departures(activity);
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
		assertEquals(UserUtil.getUUID(activity), analytics.getUserId());
		// The recorded screen list serves as the failure message, so a failure shows what was
		// reported instead.
		assertTrue(analytics.getScreens().toString(), analytics.getScreens().contains("Departure"));
	}
}
