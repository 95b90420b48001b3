/*
 * Shows the coupons web page inside WebViewTemplate's webView, with zoom controls enabled. The
 * page is loaded from a resource URL with the user's UUID appended by UserUtil.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import cgn.app.R;
import cgn.app.util.UserUtil;

public class CouponsFragment extends WebViewTemplate {
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		webView.setHapticFeedbackEnabled(true);
		webView.setClickable(true);
 
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		
		// getStartUrl is resolved at each view creation, so every reload carries the current UUID
		// parameter.
		webView.loadUrl(getStartUrl());
		mTracker.setCurrentScreen(getActivity(), "Coupons", null);
		return v;
		
	}
	
	@Override
	String getStartUrl() {
		// The base path comes from resources, and UserUtil adds the UUID parameter using this
		// fragment's activity.
		String url = getString(R.string.coupons_url_path);
		return UserUtil.appendUUIDParameter(url, getActivity());
	}

}
