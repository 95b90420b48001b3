/*
 * Runs on the IntentService worker thread. It decodes each geofencing event and logs any error
 * through GeofenceErrorMessages. On an enter transition it fetches the notice synchronously
 * through CGNClient, using the url that UserUtil.appendUUIDParameter returns. CGNClient delivers
 * the result as a Message to NoticeHandler on the main looper, which parses it with JSONParser and
 * posts the notification under one fixed id.
 */
package cgn.app.geofence;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cgn.app.R;
import cgn.app.TabActivity;
import cgn.app.json.JSONParser;
import cgn.app.util.CGNClient;
import cgn.app.util.UserUtil;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Map;

/**
 * Receives the geofence transitions from Location Services. On entering a geofence it loads the
 * geofence notice from the airport's server and posts it as a notification whose tap opens
 * TabActivity at the notice's url (passed as "target").
 */
public class GeofenceTransitionsIntentService extends IntentService {

	private static final String TAG = "CGN";
	/**
	 * One fixed id, so a newer notice replaces the one still shown instead of stacking beside it.
	 */
	private static final int NOTIFICATION_ID = 1;

	public GeofenceTransitionsIntentService() {
		super("GeofenceTransitionsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event.hasError()) {
			Log.e(TAG, GeofenceErrorMessages.getErrorString(this, event.getErrorCode()));
			return;
		}
		// Exit and dwell transitions are ignored. The blocking request is allowed here because
		// onHandleIntent never runs on the main thread.
		if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
			String url = UserUtil.appendUUIDParameter(getString(R.string.geofence_url), this);
			// The application context is passed rather than the service, because the handler may
			// run after the service has stopped.
			new CGNClient().requestResponse(url, new NoticeHandler(getApplicationContext()));
		}
	}

	/**
	 * Posts the loaded notice on the main thread; the service may have stopped by then.
	 */
	private static class NoticeHandler extends Handler {
		private final Context context;

		NoticeHandler(Context context) {
			// Bound to the main looper, so handleMessage runs there regardless of which thread
			// sent the message.
			super(Looper.getMainLooper());
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			String bundleResult = msg.getData().getString("RESPONSE");
			// ERROR is 0 only on success. An HTTP status or -1 means there is no usable body, and
			// nothing is shown.
			if (bundleResult == null || msg.getData().getInt("ERROR") != 0) {
				return;
			}
			Map<String, String> geo = new JSONParser().parseGeofence(bundleResult);
			// An empty result from the parser posts no notification.
			if (geo.isEmpty()) {
				return;
			}
			Intent open = new Intent(context, TabActivity.class);
			open.putExtra("target", geo.get("url"));
			// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
			// brings back a running TabActivity by clearing the activities above it.
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces
			// its "target" extra with the latest url.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.plane)
					.setContentTitle(geo.get("title"))
					.setContentText(geo.get("text"))
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
