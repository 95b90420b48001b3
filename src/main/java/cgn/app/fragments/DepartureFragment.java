/*
 * Shows the departures list on FlightFragmentTemplate with type 1. On view creation it requests
 * page 1 of 20 flights with code "D", and each requestMoreFlights call fetches the following page.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cgn.app.R;

public class DepartureFragment extends FlightFragmentTemplate {
	
	
	public DepartureFragment() {
		super(1); // use departures as type
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		setHasOptionsMenu(true);
		
		View v = inflater.inflate(R.layout.activity_flights_list, container, false);
	
		initTemplate(v);
		
		showMoreResultsLoader();
	
		// Starting at page 1 means the first requestMoreFlights asks for page 2.
		setPage(1);
		requestFlightSchedule(getPage(),20,"D");
		mTracker.setCurrentScreen(getActivity(), "Departure", null);
		
		return v;
	}
	
	@Override
	public void requestMoreFlights() {
		setPage(getPage()+1);
		showMoreResultsLoader();
		requestFlightSchedule(getPage(),20,"D");
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh_flights:
			showProgress();
			// Page 0 followed by requestMoreFlights reloads page 1; this is skipped when the view
			// type is 2, and the bookmark status is updated either way.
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
