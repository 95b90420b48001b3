/*
 * Runs the flight search form with two tabs: one searches by country, destination, date and
 * arrival/departure, the other by flight number. Destination and country lists are fetched on a
 * worker thread and returned through a Handler. They are cached with a timestamp and kept in the
 * saved instance state. A nested DialogFragment writes country, destination and date choices back
 * into this fragment's fields. doSearch turns the form into a Search and passes it to the host
 * activity, which must implement OnSearchListener or onAttach throws.
 */
package cgn.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import cgn.app.R;
import cgn.app.model.Country;
import cgn.app.model.Destination;
import cgn.app.model.Search;
import cgn.app.util.CGNClient;
import cgn.app.util.ConvertUtil;
import cgn.app.util.UserUtil;
import cgn.app.view.TabButton;
import cgn.app.xml.DestinationParser;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives the arrival/departure spinner's selection through onItemSelected.
 */
public class FlightSearchFragment extends FlightFragmentTemplate implements
		AdapterView.OnItemSelectedListener {

	/**
	 * The host activity gets the built Search together with the fragment that built it.
	 */
	public interface OnSearchListener {
		public void onSearch(Search search, Fragment fragment);
	}

	OnSearchListener mSearchCallback;

	private Button doSearch;
	private EditText searchByFlightNumber;
	/**
	 * 0 is the destination tab and 1 is the flight number tab; it drives toggleSearchForm and
	 * doSearch.
	 */
	private int state;
	private Spinner selectArrDep;
	/**
	 * This is the spinner position: 1 maps to mode "A", 2 maps to "D", and anything else leaves
	 * the mode unset.
	 */
	private int arrDep;
	/**
	 * Holds the time in milliseconds of the last successful fetch; 0 makes updateDestinations
	 * fetch again.
	 */
	private long age;
	private Button selectCountry;
	private Button selectDestination;
	private Button selectDate;
	private AutoCompleteTextView search;
	private ArrayList<Destination> destinationList;
	private ArrayList<Destination> destinationSubList;
	private ArrayList<Country> countryList;
	DialogFragment newFragment;
	/**
	 * Holds the dialog id to open once a fetch answers; 0 means none.
	 */
	private int displayDialog = 0;
	private ArrayAdapter<CharSequence> spinnerAdapter;
	private View seperator1;
	private View seperator2;
	private View seperator3;
	private View seperator4;
	/**
	 * Index 0 is the day, 1 the zero-based Calendar month and 2 the year.
	 */
	private int[] searchDate = new int[3];
	private Calendar searchDateC;
	/**
	 * Indexes countryList, where 0 is the "all" entry.
	 */
	private int selectedCountry = 0;
	/**
	 * Indexes destinationSubList when it is set, otherwise destinationList; -1 means no
	 * destination is chosen.
	 */
	private int selectedDestination = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the search form layout.
		View v = inflater.inflate(R.layout.fragment_flightsearch, container,
				false);

		// The restored lists and age let updateDestinations skip the network when the cached data
		// is still fresh.
		if (savedInstanceState != null) {
			destinationList = savedInstanceState
					.getParcelableArrayList("dlist");
			countryList = savedInstanceState.getParcelableArrayList("cmap");
			age = savedInstanceState.getLong("age");
		}

		TabButton buttons = (TabButton) v.findViewById(R.id.SegementedButton);
		buttons.clearButtons();
		buttons.addButtons(getString(R.string.search_flight_destination),
				getString(R.string.search_flight_flightnumber));

		this.selectCountry = (Button) v.findViewById(R.id.SelectCountry);
		this.selectDestination = (Button) v
				.findViewById(R.id.SelectDestination);
		this.selectDate = (Button) v.findViewById(R.id.SelectDate);
		this.search = (AutoCompleteTextView) v
				.findViewById(R.id.destinationSearchText);
		this.searchByFlightNumber = (EditText) v
				.findViewById(R.id.flightNumberSearchText);
		this.selectArrDep = (Spinner) v.findViewById(R.id.selectArrDep);
		this.doSearch = (Button) v.findViewById(R.id.DoSearch);
		this.seperator1 = v.findViewById(R.id.seperator1);
		this.seperator2 = v.findViewById(R.id.seperator2);
		this.seperator3 = v.findViewById(R.id.seperator3);
		this.seperator4 = v.findViewById(R.id.seperator4);

		this.spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.arr_dep_options, R.layout.my_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectArrDep.setAdapter(spinnerAdapter);
		selectArrDep.setOnItemSelectedListener(this);

		// request here to have the fetching of all destinations is done asap
		updateDestinations();

		// Mode 3 is the search form; the display ids are the dialogs' ids: 1 country, 2
		// destination, 3 date.
		this.setMode(3);
		// The buttons show their "all" or "select date" labels until data or a choice exists.
		this.updateDisplay(3);
		this.updateDisplay(1);
		this.updateDisplay(2);
		this.initTemplate(v);

		mTracker.setCurrentScreen(getActivity(), "Search", null);

		// tab button onclick
		buttons.setPushedButtonIndex(0);
		buttons.setOnClickListener(new TabButton.OnClickListenerSegmentedButton() {

			@Override
			public void onClick(int selectedIndex) {

				if (selectedIndex == 0) {
					state = 0;
					toggleSearchForm();
				} else {
					state = 1;
					toggleSearchForm();
				}
			}
		});

		// set listener
		this.selectCountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// freshdata
				if (countryList == null || countryList.size() == 0) {
					// The dialog is deferred; destinationHandler opens it when the fetch answers.
					displayDialog = 1;
					updateDestinations();
				} else {
					showDialog(1);
				}

			}
		});

		this.selectDestination.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// freshdata
				if (destinationList == null || destinationList.size() == 0) {
					displayDialog = 2;
					updateDestinations();
				} else {
					showDialog(2);
				}
			}
		});

		this.selectDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the first open, the picker is seeded with today's date.
				if (searchDateC == null) {
					searchDateC = Calendar.getInstance();
					setDate(searchDate, searchDateC);
				}
				showDialog(3);
			}
		});

		this.doSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch();
			}
		});

		return v;

	}

	public void toggleSearchForm() {

		if (state == 0) {
			this.search.setVisibility(View.VISIBLE);
			this.searchByFlightNumber.setVisibility(View.GONE);
			this.selectCountry.setVisibility(View.VISIBLE);
			this.selectDestination.setVisibility(View.VISIBLE);
			this.seperator1.setVisibility(View.VISIBLE);
			this.seperator2.setVisibility(View.VISIBLE);

		} else {

			this.search.setVisibility(View.GONE);
			this.searchByFlightNumber.setVisibility(View.VISIBLE);
			this.selectCountry.setVisibility(View.GONE);
			this.selectDestination.setVisibility(View.GONE);
			this.seperator1.setVisibility(View.GONE);
			this.seperator2.setVisibility(View.GONE);

		}
	}

	/**
	 * When the cache is still valid, this only cancels any pending dialog and rebuilds the
	 * suggestions.
	 */
	public void updateDestinations() {

		// fetch destinations if no destinations were fetched or they are older
		// than 30 min
		if (destinationList == null
				|| countryList == null
				|| System.currentTimeMillis() - age > 1800000L) {


			// The request runs off the UI thread; its answer is delivered to destinationHandler.
			Runnable runner = new Runnable() {
				public void run() {
					client.requestResponse(UserUtil.getLanguage(),
							"DESTINATIONS", destinationHandler);
				}
			};
			(new Thread(runner)).start();
		} else {
			displayDialog = 0;
			addAutoSuggest();
		}
	}

	public String getSelectedDestinationId() {
		Destination sd = getSelectedDestination();
		// The "all" entry has an empty id, which becomes null so the search carries no destination
		// filter.
		return (sd == null || "".equals(sd.getId()) ? null : sd.getId());
	}

	public Destination getSelectedDestination() {

		if (selectedDestination == -1)
			return null;

		Destination d = null;

		// The full list is used only when there is no sublist or the sublist is too short for the
		// index.
		if (destinationSubList != null
				&& destinationSubList.size() > selectedDestination) {
			d = destinationSubList.get(selectedDestination);
			if (d != null)
				return d;
		} else if (destinationList != null
				&& destinationList.size() > selectedDestination) {
			d = destinationList.get(selectedDestination);
			if (d != null)
				return d;
		}

		return null;

	}

	public ArrayList<Destination> getDestinationSubList() {

		Country c = findCountry(selectedCountry);
		// Index 0 is the "all" country with an empty code, so it passes through ConvertUtil like
		// any other country.
		destinationSubList = (c == null ? destinationList : ConvertUtil
				.getDestinationByCountry(destinationList, c));
		return destinationSubList;
	}

	public String getSelectedCountry() {
		Country c = findCountry(selectedCountry);
		// The "all" country's empty code is returned as null.
		return (c == null || "".equals(c.getCountryCode()) ? null : c
				.getCountryCode());
	}

	/**
	 * The Handler is bound to the looper of the thread that builds the fragment, so the list
	 * updates run there rather than on the fetch thread.
	 */
	private final Handler destinationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// An answer that arrives after the fragment left is dropped.
			if (!isAdded())
				return;

			String bundleResult = msg.getData().getString("RESPONSE");
			int error = msg.getData().getInt("ERROR");

			if (bundleResult != null && error == 0) {

				DestinationParser destinationparser = new DestinationParser();

				// The "all" entries are placed in the parser's lists before parse runs;
				// addAutoSuggest skips index 0 of both lists on that basis.
				destinationparser.getCountryList().add(getCountryAll());
				destinationparser.getDestinationList()
						.add(getDestinationAll());
				destinationparser.parse(bundleResult);
				destinationList = destinationparser.getDestinationList();
				countryList = destinationparser.getCountryList();
				age = System.currentTimeMillis();

				addAutoSuggest();
			}

			// The pending dialog opens whether or not the fetch succeeded, and the request is then
			// cleared.
			if (displayDialog > 0)
				showDialog(displayDialog);
			displayDialog = 0;

		}
	};

	public String getFlightNumber() {
		return this.searchByFlightNumber.getText().toString();
	}

	public void doSearch() {

		// The plain form shows no progress; only the result fragment subclass does.
		if (this instanceof FlightSearchResultFragment) {
			showProgressDialog();
		}

		// A new search always starts again at page 1, with 20 results per page.
		setPage(1);
		doSearch(getPage(), 20);
	}

	public void doSearch(final int page, final int perPage) {

		// This only notifies the user; the search is still built and sent.
		if (!CGNClient.isConnected(getActivity())) {
			UserUtil.noNetworkNotify(getActivity());
		}

		Search flightSearch = new Search();

		switch (this.arrDep) {

		case 1:
			flightSearch.setMode("A");
			break;
		case 2:
			flightSearch.setMode("D");
			break;
		default:
			break;
		}

		// Each tab fills only its own fields; for the "all" choices the getters return null.
		if (this.state == 0) {
			flightSearch.setCountrycode(getSelectedCountry());
			flightSearch.setDestination(getSelectedDestinationId());
		} else {
			flightSearch.setFlightnumber(getFlightNumber());
		}

		// In destination mode, typed text of two or more characters replaces the destination id
		// chosen in the dialog.
		if (this.state == 0 && this.search.getText() != null && this.search.getText().length() > 1) {
			flightSearch.setDestination(this.search.getText().toString());
		}

		// The date is formatted as four-digit year, then zero-padded month and day, with no
		// separators.
		if (searchDateC != null) {
			flightSearch
					.setDate(String.format("%1$tY%1$tm%1$td", this.searchDateC));
		}

		mSearchCallback.onSearch(flightSearch, FlightSearchFragment.this);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time if the host activity does not implement
			// OnSearchListener.
			mSearchCallback = (OnSearchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSearchListener");
		}
	}

	public Country findCountry(int selectedCountry) {
		// Returns null for a negative index, a missing list or an index past the end.
		return (selectedCountry >= 0 && countryList != null
				&& countryList.size() > selectedCountry ? countryList
				.get(selectedCountry) : null);
	}

	/**
	 * The empty country code marks this entry as "all" for getSelectedCountry.
	 */
	public Country getCountryAll() {
		Country c = new Country();
		c.setCountryCode("");
		c.setName(getString(R.string.search_all_destinations));
		return c;
	}

	/**
	 * The empty id marks this entry as "all" for getSelectedDestinationId.
	 */
	public Destination getDestinationAll() {
		Destination d = new Destination();
		d.setArr(0);
		d.setCountry("");
		d.setName(getString(R.string.search_all_destinations));
		d.setDep(0);
		d.setId("");
		return d;
	}

	// suggestions: destination names, destination ids and country names,
	// each without the leading "all" entry
	private void addAutoSuggest() {
		if (destinationList != null && countryList != null) {
			// Each list drops its index-0 entry, and destinations are listed twice, by name and by
			// id. For example, 3 destinations and 2 countries give 3+3+2-3 = 5 slots: name1,
			// name2, id1, id2, country1.
			String[] list = new String[((destinationList.size() + destinationList
					.size()) + countryList.size()) - 3];
			for (int i = 1, s = destinationList.size(); i < s; i++) {
				list[i - 1] = destinationList.get(i).getName();
			}
			// i2 makes destination index i-i2+1 run from 1, while i-2 continues from the slot
			// after the last name.
			for (int i = 1 + destinationList.size(), s = destinationList
					.size() + destinationList.size(), i2 = i; i < s; i++) {
				list[i - 2] = destinationList.get(i - i2 + 1).getId();
			}
			// Here too country index i-i2+1 starts at 1, and i-3 fills the remaining slots to the
			// end of the array.
			for (int i = 1 + destinationList.size() + destinationList.size(), s = (destinationList
					.size() + destinationList.size()) + countryList.size(), i2 = i; i < s; i++) {
				list[i - 3] = countryList.get(i - i2 + 1).getName();
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_dropdown_item_1line,
					list);
			search.setAdapter(adapter);
			// Suggestions appear after the first typed character.
			search.setThreshold(1);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The position is read later by doSearch's switch.
		this.arrDep = pos;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the cached lists and their age so they can be restored in onCreateView.
		outState.putParcelableArrayList("dlist", destinationList);
		outState.putParcelableArrayList("cmap", countryList);
		outState.putLong("age", age);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Id 1 labels the country button, 2 the destination button and 3 the date button.
	 */
	private void updateDisplay(int id) {
		switch (id) {
		case 1:
			StringBuilder countryString = new StringBuilder(
					getString(R.string.search_flight_select_country));
			countryString.append(": ");
			Country country = findCountry(selectedCountry);
			if (country == null)
				countryString
						.append(getString(R.string.search_all_destinations));
			else
				countryString.append(country.getName());
			selectCountry.setText(countryString.toString());
			break;
		case 2:

			StringBuilder destinationString = new StringBuilder(
					getString(R.string.search_flight_select_destination));
			destinationString.append(": ");
			Destination destination = getSelectedDestination();
			if (destination == null)
				destinationString
						.append(getString(R.string.search_all_destinations));
			else
				destinationString.append(destination.getName());
			selectDestination.setText(destinationString.toString());
			break;
		case 3:
			if (searchDateC != null) {
				java.text.DateFormat ft = DateFormat
						.getDateFormat(getActivity()
								.getApplicationContext());
				selectDate.setText(getString(R.string.search_date_format)
						+ " " + ft.format(searchDateC.getTime()));
			} else
				selectDate
						.setText(getString(R.string.search_date_select_date));
			break;
		}
	}

	/**
	 * Copies the Calendar into the day, month and year slots of the array.
	 */
	public void setDate(int[] date, Calendar value) {
		date[2] = value.get(Calendar.YEAR);
		date[1] = value.get(Calendar.MONTH);
		date[0] = value.get(Calendar.DAY_OF_MONTH);

	}

	/**
	 * Writes the array back in the order Calendar.set expects: year, month, day.
	 */
	public void getDate(int[] date, Calendar value) {
		value.set(date[2], date[1], date[0]);
	}

	@Override
	public void requestMoreFlights() {

		// Moves to the next page and fetches another 20 results.
		setPage(getPage()+1);
		showMoreResultsLoader();
		doSearch(getPage(), 20);

	}

	/**
	 * Builds the country, destination or date dialog named by the "id" argument and writes the
	 * user's choice into the target fragment.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {

		private FlightSearchFragment callback;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				// getTargetFragment is set by newInstance; the cast gives access to the outer
				// fragment's private fields.
				callback = (FlightSearchFragment) getTargetFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(
						"Calling Fragment must implement FlightSearchFragment");
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			int id = getArguments().getInt("id");
			Dialog result = null;
			switch (id) {

			case 1:

				// The checked item is callback.selectedCountry, so the current choice shows as
				// selected.
				String[] countries = ConvertUtil.getCountriesAsStringArray(
						callback.countryList, true);
				result = new AlertDialog.Builder(getActivity())
						.setTitle(
								getString(R.string.search_flight_select_country))
						.setSingleChoiceItems(countries,
								callback.selectedCountry,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int item) {
										// if country is not equal previous
										// country, reset destination
										if (callback.selectedCountry != item) {
											// Choosing a different country resets the destination
											// to -1, so the destination button falls back to
											// "all".
											callback.selectedDestination = -1;
										}
										callback.selectedCountry = item;
										dialog.dismiss();

										getActivity().removeDialog(1);

										callback.updateDisplay(1);
										//update destinations button because country might have changed it
										callback.updateDisplay(2);
									}
								}).create();

				break;
			case 2:
				// The sublist is rebuilt for the current country, so selectedDestination indexes
				// this filtered list.
				callback.destinationSubList = callback.getDestinationSubList();
				String[] destinations = ConvertUtil
						.getDestinationsAsStringArray(callback.destinationSubList);

				result = new AlertDialog.Builder(getActivity())
						.setTitle(
								getString(R.string.search_flight_select_destination))
						.setSingleChoiceItems(destinations,
								callback.selectedDestination,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int item) {
										callback.selectedDestination = item;
										dialog.dismiss();
										getActivity().removeDialog(2);
										callback.updateDisplay(2);
									}
								}).create();

				break;
			case 3:
				// DatePickerDialog takes year, month and day, which are read from slots 2, 1 and
				// 0.
				result = new DatePickerDialog(getActivity(),
						callback.searchDateListener, callback.searchDate[2],
						callback.searchDate[1], callback.searchDate[0]);
				break;
			}
			return result;
		}
	}

	/**
	 * Stores the picked date in both searchDate and searchDateC, then refreshes the date button.
	 */
	private DatePickerDialog.OnDateSetListener searchDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			searchDate[2] = year;
			searchDate[1] = monthOfYear;
			searchDate[0] = dayOfMonth;

			if (searchDateC == null)
				searchDateC = Calendar.getInstance();
			getDate(searchDate, searchDateC);
			updateDisplay(3);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		String language = UserUtil.getLanguage();
		if (!language.equals(super.getLanguage())) {
			super.setLanguage(language);
			// alter age to update the list of destinations
			age = 0L;
			// This fetch does not go through the age check for a stale list, since age is now 0.
			updateDestinations();
		}

	}


	/**
	 * Creating the AlertDialog.
	 * 
	 * @param dialog
	 *            Number of the dialog.
	 */
	void showDialog(int dialog) {

		// Create a new fragment and show it as a dialog.
		newFragment = newInstance(dialog);
		// Every dialog is shown under the same tag, "dialog".
		newFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * Create a new instance of MyAlertDialogFragment, providing "id" as an
	 * argument.
	 */
	public MyAlertDialogFragment newInstance(int id) {

		MyAlertDialogFragment frag = new MyAlertDialogFragment();

		// Supply id input as an argument.
		Bundle args = new Bundle();
		args.putInt("id", id);
		frag.setArguments(args);
		// The target fragment lets MyAlertDialogFragment.onCreate find this fragment again.
		frag.setTargetFragment(this, 0);

		return frag;
	}
}
