package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: only the members the app calls.
 * It logs what it is given and keeps it (user id, screens, events) instead of sending it.
 */
public final class FirebaseAnalytics {

	public static final class Param {
		public static final String CONTENT_TYPE = "content_type";
		public static final String SEARCH_TERM = "search_term";
	}

	public static final class Event {
		public static final String SEARCH = "search";
		public static final String SELECT_CONTENT = "select_content";
	}

	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	private final Context context;
	private String userId;
	private final List<String> screens = new ArrayList<String>();
	private final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();

	private FirebaseAnalytics(Context context) {
		this.context = context;
	}

	/** One instance per application, as one per process on a device. */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new FirebaseAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	public void setUserId(String id) {
		Log.i(TAG, "user id " + id);
		userId = id;
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		Log.i(TAG, "screen " + screenName + " for user " + userId);
		screens.add(screenName);
	}

	public void logEvent(String name, Bundle params) {
		Log.i(TAG, "event " + name + " " + params + " for user " + userId);
		events.add(new Pair<String, Bundle>(name, params));
	}

	public String getUserId() {
		return userId;
	}

	public List<String> getScreens() {
		return screens;
	}

	public List<Pair<String, Bundle>> getEvents() {
		return events;
	}
}
