/*
 * Shows the arrivals list on FlightFragmentTemplate with type 2. On view creation it requests page
 * 1 of 20 flights with code "A", and each requestMoreFlights call fetches the following page.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cgn.app.R;

public class ArrivalFragment extends FlightFragmentTemplate {
	
	public ArrivalFragment() {
		super(2); // use arrivals as type
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		setHasOptionsMenu(true);
		
		View v = inflater.inflate(R.layout.activity_flights_list, container, false);
		
		initTemplate(v);	
		
		// Page starts at 1 here; requestMoreFlights increments before requesting, so the next call
		// asks for page 2.
		setPage(1);
		requestFlightSchedule(getPage(),20,"A");
		showMoreResultsLoader();
		mTracker.setCurrentScreen(getActivity(), "Arrival", null);
		return v;
	}
	
	// Loads the next page of arrivals
	@Override
	public void requestMoreFlights() {
		setPage(getPage()+1);
		showMoreResultsLoader();
		requestFlightSchedule(getPage(),20,"A");
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh_flights:
			showProgress();
			// Refresh sets the page to 0 so that requestMoreFlights increments it and reloads page
			// 1; the reload is skipped when the view type is 2.
			if (getViewType() != 2) {
				setPage(0);
				requestMoreFlights();
			}
			updateBookmarkStatus();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	

}
