/*
 * Follows TabActivity's location permission flow. The first start explains in a dialog, and
 * dismissing it requests coarse and fine location with request code 1. A refusal sets "lreject" in
 * the "geo" preferences and stops the dialog on later starts. A grant builds one Geofence per key
 * of Constants.CGN_AREA_LANDMARKS. After Play services reports success, "geocode" is set, so later
 * starts build neither a client nor geofences.
 */
package cgn.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import cgn.app.geofence.Constants;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationTest extends AppTestBase {

	/**
	 * assertArrayEquals compares entry by entry, so this order must match the order of the
	 * request.
	 */
	private static final String[] LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };

	@Test
	public void theFirstStartExplainsAndAsksForLocation() {
		TabActivity activity = startTabs(new Intent());
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.geo_alert_title), shadowOf(explanation).getTitle());
		explanation.dismiss();
		// The permission request follows the dialog's dismissal, so the looper is idled first.
		shadowOf(activity.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(LOCATION, request.requestedPermissions);
	}

	@Test
	public void aRefusalIsStoredExplainedAndNotAskedAgain() {
		TabActivity activity = startTabs(new Intent());
		// Delivers the result directly, as the system would after the user denies both
		// permissions.
		activity.onRequestPermissionsResult(1, LOCATION,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertTrue(geo().getBoolean("lreject", false));
		assertEquals(activity.getString(R.string.geo_noloc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Clearing the recorded dialogs lets the null below prove that the second start showed
		// none.
		ShadowAlertDialog.reset();
		startTabs(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onceGrantedTheGeofencesAreRegisteredAndASuccessOnlyOnce() {
		TabActivity activity = startTabs(new Intent());
		GoogleApiClient client = activity.mGoogleApiClient;
		// The permissions are granted in the shadow first, so any check made inside the callback
		// succeeds.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		activity.onRequestPermissionsResult(1, LOCATION,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		Set<String> ids = new HashSet<String>();
		// The ids must equal the landmark keys, and the count must equal the list size, so each
		// landmark has exactly one geofence with no duplicates.
		for (Geofence geofence : activity.mGeofenceList) {
			ids.add(geofence.getRequestId());
		}
		assertEquals(Constants.CGN_AREA_LANDMARKS.keySet(), ids);
		assertEquals(ids.size(), activity.mGeofenceList.size());
		assertNotNull(client);
		// The client from before the grant is still the same object afterwards, so the grant does
		// not replace it.
		assertSame(client, activity.mGoogleApiClient);

		// Play services' part: the geofences were added.
		activity.onResult(Status.RESULT_SUCCESS);
		// Success is remembered in the preferences, and the next start below relies on it.
		assertTrue(geo().getBoolean("geocode", false));
		TabActivity later = startTabs(new Intent());
		assertNull(later.mGoogleApiClient);
		assertTrue(later.mGeofenceList.isEmpty());
	}

	private static SharedPreferences geo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("geo", Context.MODE_PRIVATE);
	}
}
