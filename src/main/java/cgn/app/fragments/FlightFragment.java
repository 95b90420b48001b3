/*
 * Acts as a host fragment: on each resume it asks the activity to show the departure, arrival or
 * search fragment for the last chosen index. The activity must implement
 * OnFlightButtonSelectedListener, which onAttach checks.
 */
package cgn.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cgn.app.R;

public class FlightFragment extends Fragment {
	
	private int lastIndex = 0;
	FlightFragmentTemplate.OnFlightButtonSelectedListener mCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_template, container, false);
	}
	
	/**
	 * Index 0 shows departures, 1 shows arrivals, and any other value shows search. The index is
	 * kept so onResume can restore it, and it starts at 0, so the first resume shows departures.
	 */
	public void setButtonIndex(int i) {
    	if (i == 0) {
    		mCallback.onFlightButtonSelected(DepartureFragment.class, this);
    	}
    	else if (i == 1) {
    		mCallback.onFlightButtonSelected(ArrivalFragment.class, this);
    	}
    	else {
    		mCallback.onFlightButtonSelected(FlightSearchFragment.class, this);
    	}
    	lastIndex = i;		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		setButtonIndex(lastIndex);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	mCallback = (FlightFragmentTemplate.OnFlightButtonSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFlightButtonSelectedListener");
        }
	}
}
