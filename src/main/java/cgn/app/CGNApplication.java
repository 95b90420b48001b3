/*
 * Lazily creates a single FirebaseAnalytics instance for the application and tags it with the user
 * id from UserUtil the first time it is requested.
 */
package cgn.app;

import android.app.Application;

import cgn.app.util.UserUtil;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CGNApplication extends Application {
	
	private FirebaseAnalytics mTracker;

	  synchronized public FirebaseAnalytics getDefaultTracker() {
	    if (mTracker == null) {
	      mTracker = FirebaseAnalytics.getInstance(this);
	      mTracker.setUserId(UserUtil.getUUID(this));
	    }
	    return mTracker;
	  }
}
