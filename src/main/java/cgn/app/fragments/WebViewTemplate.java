package cgn.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cgn.app.CGNApplication;
import cgn.app.R;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the web page tabs: a web view in which links open, and the page history that back and
 * Up step through. Subclasses load getStartUrl() and report their screen.
 */
public abstract class WebViewTemplate extends Fragment {

	protected WebView webView;
	protected FirebaseAnalytics mTracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, container, false);
		mTracker = ((CGNApplication) getActivity().getApplication()).getDefaultTracker();
		webView = (WebView) v.findViewById(R.id.webview);
		// Links open inside the web view instead of the browser.
		webView.setWebViewClient(new WebViewClient());
		return v;
	}

	abstract String getStartUrl();

	public boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	public void goBack() {
		webView.goBack();
	}
}
