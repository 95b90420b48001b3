/*
 * Shows search results by reusing the search form. It takes the Search passed in the "search"
 * argument and runs it as soon as the activity exists. Its doSearch override sends the stored
 * Search, not the form fields, to the client on a worker thread, and answers go to flightHandler.
 * The first page also logs an analytics search event.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import cgn.app.model.Search;
import cgn.app.util.CGNClient;
import cgn.app.util.UserUtil;

public class FlightSearchResultFragment extends FlightSearchFragment {
	
	Search search;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);

	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The argument must be set before this point; the base doSearch() then resets to page 1
		// and calls the override below.
		search = getArguments().getParcelable("search");
		doSearch();
		
		mTracker.setCurrentScreen(getActivity(), "Searchresult", null);
		
	}

	// runs the search request on a background thread
	@Override
	public void doSearch(final int page, final int perPage) {
		
			// Without an activity there is nothing to show, so no request is started.
			if (getActivity() == null)
				return;

			// A missing connection is only reported; the request still starts.
			if (!CGNClient.isConnected(getActivity())) {
				UserUtil.noNetworkNotify(getActivity());
			}
			Runnable runner = new Runnable() {
				public void run() {
					// Page and page size are passed as strings.
					client.doSearch(
							UserUtil.getLanguage(),
							Integer.toString(perPage),
							Integer.toString(page),
							search.getFlightnumber(),
							search.getCountrycode(),
							search.getDestination(),
							search.getMode(),
							search.getDate(),
							search.getSearchdays(),
							flightHandler);
				}
			};
			if(page==1){
				// A flight number of two or more characters logs a "by Flightnumber" event;
				// anything else logs the destination as the search term.
				if(search.getFlightnumber()!=null && search.getFlightnumber().length()>1){
	                Bundle bundle = new Bundle();
	                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "by Flightnumber");
	                bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, search.getFlightnumber());
	                mTracker.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
				}else{
                     Bundle bundle = new Bundle();
                     bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "by Destination");
                     bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, search.getDestination());
                     mTracker.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
				}
			
			}
			(new Thread(runner)).start();
	}

}
