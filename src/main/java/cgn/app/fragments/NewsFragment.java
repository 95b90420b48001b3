/*
 * Shows a zoomable, clickable web view that loads the news address from a string resource, with
 * UserUtil's UUID parameter added, and reports the screen as "News".
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import cgn.app.R;
import cgn.app.util.UserUtil;

/**
 * Fragment that shows the news page in a web view.
 */
public class NewsFragment extends WebViewTemplate {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The superclass creates webView, so these settings must come after this call.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		webView.setHapticFeedbackEnabled(true);
		webView.setClickable(true);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		webView.loadUrl(getStartUrl());

        mTracker.setCurrentScreen(getActivity(), "News", null);

		return v;

	}
	
	String getStartUrl(){
		// UserUtil.appendUUIDParameter adds the UUID parameter, which needs the activity.
		String url = getString(R.string.news_url_path);
		url = UserUtil.appendUUIDParameter(url, getActivity());
		return url;
	}


}
