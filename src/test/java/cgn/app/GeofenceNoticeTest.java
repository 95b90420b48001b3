/*
 * Hands GeofenceTransitionsIntentService geofencing intents built by hand, as the location service
 * would deliver them, and checks the notification. An enter transition posts one notice, and its
 * content intent carries the deep link that opens tab 1. An intent that carries an error code
 * posts nothing.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import cgn.app.geofence.GeofenceTransitionsIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class GeofenceNoticeTest extends AppTestBase {

	@Test
	public void enteringAGeofencePostsTheNoticeWhoseTapOpensItsTab() {
		// The location service's part: a geofencing intent for an enter transition.
		deliver(new Intent().putExtra("com.google.android.location.intent.extra.transition",
				Geofence.GEOFENCE_TRANSITION_ENTER));
		// The notice may be posted asynchronously, so wait until exactly one exists.
		waitUntil(() -> notifications().size() == 1);
		Notification notice = notifications().getAllNotifications().get(0);
		assertEquals("Welcome to the airport", shadowOf(notice).getContentTitle());

		// getSavedIntent reads the Intent held by the PendingIntent, so the test can start the
		// tabs with it as a tap would.
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals("app://in_app?native_ios=goto1", tap.getStringExtra("target"));
		TabActivity activity = startTabs(tap);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, ((FragmentTabHost) activity.findViewById(R.id.tabHost)).getCurrentTab());
	}

	@Test
	public void anErrorEventPostsNothing() {
		deliver(new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
				.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER));
		// The error case has no event to wait for, so idling flushes any posted work before
		// checking that nothing was posted.
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	private static void deliver(Intent event) {
		// Creates the service and runs its intent handling on the test thread.
		Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).create().handleIntent();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
