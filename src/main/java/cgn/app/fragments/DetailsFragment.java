/*
 * Shows the details of one flight passed in the fragment arguments, and lets the user bookmark it
 * or open its booking link. Bookmarks go through the host activity, and clicks are logged to
 * Firebase Analytics. The call order matters. onAttach stores the BookmarkListener host,
 * onCreateView binds the views and the tracker through initTemplate, and onActivityCreated reads
 * the arguments and renders through showDetailView, which needs all of these. A pull-to-refresh
 * runs a one-result search on a background thread. FlightHandler then parses the reply on the main
 * thread and, if the same flight changed, updates the shared flight object and renders it again.
 */
package cgn.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cgn.app.CGNApplication;
import cgn.app.R;
import cgn.app.TabActivity;
import cgn.app.model.Flight;
import cgn.app.model.Ticker;
import cgn.app.util.AssetsUtil;
import cgn.app.util.BookmarkListener;
import cgn.app.util.CGNClient;
import cgn.app.util.ConvertUtil;
import cgn.app.util.UserUtil;
import cgn.app.xml.FlightSearchParser;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class DetailsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {
	/**
	 * Argument key for the int mode: 2 renders as an arrival screen, 1 as a departure screen, and
	 * any other value falls back on the flight's own direction.
	 */
	public static String MODE = "mode";
	public static String FLIGHT = "flight";

	/**
	 * Both fields are set in onActivityCreated and read again by FlightHandler when it re-renders
	 * after a refresh.
	 */
	int mode;
	Flight flight;

	SwipeRefreshLayout swipeLayout;

	private TextView detailDepartureLabel;
	private TextView detailDeparture;

	private TextView detailGateLabel;
	private TextView detailGate;
	
	private TextView detailTerminalLabel;
	private TextView detailTerminal;
	
	private TextView detailCheckinLabel;
	private TextView detailCheckin;

	private TableRow detailTerminalRow;
	private TableRow detailGateRow;
	private TableRow detailCheckinRow;
	
	private TextView detailHeadline;
	private TextView detailCarrier;
	private TextView detailFlightnumber;
	private TextView detailPlaneType;
	
	private TextView detailLabelTo;
	private TextView detailTo;
	private TextView detailStatus;
	private TextView detailExpected;
	private TextView detailExpectedLabel;
	private Button detailBookmark;
	private Button detailBook;
	
	private TextView textTicker;
	private ViewFlipper vf;

	private ImageView imageView;
	private ImageView detailIcon;

	private TableRow detailExpectedRow;
	
	/**
	 * Used from the background thread started in doUpdate.
	 */
	CGNClient client = new CGNClient();

	/**
	 * Read once when the fragment object is created, then reused for every refresh search.
	 */
	private String language = UserUtil.getLanguage();
	
	private Bitmap departureIcon;
	private Bitmap arrivalIcon;

	private Bitmap departureIconWhite;
	private Bitmap arrivalIconWhite;

	/**
	 * Set in onAttach, so showDetailView and the bookmark methods can rely on it being present.
	 */
	BookmarkListener bookmarkHelper;
	protected FirebaseAnalytics mTracker;
	
	/**
	 * Before onActivityCreated has set the flight, a swipe starts no search. A new FlightHandler
	 * is created here on the main thread, so its replies are handled on that thread.
	 */
	@Override
	public void onRefresh() {
		if (flight != null) {
			doUpdate(flight, new FlightHandler());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.details_template, container, false);
		
		initTemplate(v);
		
		return v;
	}
	
	public void initTemplate(View v) {

		// The tracker must be fetched here because onActivityCreated and the click handlers log
		// through mTracker.
		CGNApplication application = (CGNApplication)getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		
		vf = (ViewFlipper)v.findViewById(R.id.details_flipper);
		detailHeadline = (TextView)v.findViewById(R.id.details_headline);
		
		detailLabelTo = (TextView)v.findViewById(R.id.details_to_label);
		detailTo = (TextView)v.findViewById(R.id.details_to);
		detailCarrier = (TextView)v.findViewById(R.id.details_carrier);
		detailFlightnumber = (TextView)v.findViewById(R.id.details_flightnumber);
		detailPlaneType = (TextView)v.findViewById(R.id.details_planetype);

		detailDeparture = (TextView)v.findViewById(R.id.details_departure);
		detailDepartureLabel = (TextView)v.findViewById(R.id.details_departure_label);
		
		detailGateLabel = (TextView)v.findViewById(R.id.details_gate_label);
		detailGate = (TextView)v.findViewById(R.id.details_gate);
		
		detailCheckinRow = (TableRow)v.findViewById(R.id.details_checkin_row);
		detailGateRow = (TableRow)v.findViewById(R.id.details_gate_row);
		
		detailCheckinLabel = (TextView)v.findViewById(R.id.details_checkin_label);
		detailCheckin = (TextView)v.findViewById(R.id.details_checkin);
		
		textTicker = (TextView)v.findViewById(R.id.text_ticker_title);
		
		detailTerminalLabel = (TextView)v.findViewById(R.id.details_terminal_label);
		detailTerminal = (TextView)v.findViewById(R.id.details_terminal);

		imageView = (ImageView)v.findViewById(R.id.pic_of_day);
		
		detailStatus = (TextView)v.findViewById(R.id.details_status);
		detailTerminalRow = (TableRow)v.findViewById(R.id.row_details_terminal);
		
		detailExpectedLabel = (TextView)v.findViewById(R.id.details_expected_label);
		detailExpected = (TextView)v.findViewById(R.id.details_expected);
		
		detailExpectedRow = (TableRow)v.findViewById(R.id.details_expected_row);

		detailIcon = (ImageView)v.findViewById(R.id.details_icon);
		
		detailBook = (Button)v.findViewById(R.id.btn_book_flight);
		detailBookmark = (Button)v.findViewById(R.id.btn_bookmark);
		
		// The bitmaps are decoded once per view creation, and showDetailView picks one by the
		// flight's direction.
		departureIcon = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.icon_departure);
		arrivalIcon = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.icon_arrival);

		departureIconWhite = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.icon_departure);
		arrivalIconWhite = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.icon_arrival);

		v.setBackgroundColor(Color.WHITE);

		swipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_details);
		// Registering the fragment routes swipe gestures to onRefresh.
		swipeLayout.setOnRefreshListener(this);
		
		// Shows the picture of the day if it is already loaded; a later load reaches the view
		// through the observer.
		setImage();
		
		// Configure the refreshing colors
		swipeLayout.setColorSchemeResources(R.color.blue,
				R.color.green,
				R.color.orange,
				R.color.red
		);

		initTicker();

	}

	/**
	 * Styles and fills the ticker from the banner held by TabActivity. The ticker becomes visible
	 * only after the news text exists and both colors parse.
	 */
	protected void initTicker() {
		Ticker ticker = TabActivity.getTicker();
		
		if (textTicker != null && ticker != null) {
			AssetsUtil.setCustomTypeFace(textTicker, getActivity());
			String text = ticker.getNews();
			
			if (text != null) {
				Spanned spanned = Html.fromHtml(text);

				// Colors arrive as hex without '#'. An alpha prefix of CC is added to the
				// background, so "336699" becomes "#CC336699", about 80% opaque. A missing
				// background becomes semi-transparent black.
				String textColorS = ticker.getColor() == null ? "ffffff" : ticker.getColor();
				String backgroundColorS = ticker.getBackground() == null ? "CC000000" : "CC" + ticker.getBackground();

				int textColor;
				int backgroundColor;

				// If either color fails to parse, the error is logged and the ticker is left
				// untouched and not shown.
				try {
					textColor = Color.parseColor("#" + textColorS.toUpperCase());
					backgroundColor = Color.parseColor("#" + backgroundColorS.toUpperCase());
				} catch (IllegalArgumentException e) {
					Log.d("CGN", ""+e);
					return;
				}

				final String link = ticker.getUrl();

				// Selecting the TextView is what lets a marquee-ellipsized text scroll.
				textTicker.setSelected(true);
				textTicker.setText(spanned);
				textTicker.setTextColor(textColor);
				textTicker.setBackgroundColor(backgroundColor);
				textTicker.setClickable(true);
				

				textTicker.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Like the booking link, only an http or https link is opened.
						if (link != null && (link.toLowerCase().startsWith("http://") || link.toLowerCase().startsWith("https://"))) {
							Uri uri = Uri.parse(link);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});
				
				textTicker.setVisibility(TextView.VISIBLE);
				
			}
		}
	}
	
	/**
	 * Does nothing if the fragment has no activity, the bitmap isn't loaded yet, or imageView
	 * isn't bound.
	 */
	public void setImage() {
		TabActivity tab = (TabActivity) getActivity();
		if(tab != null) {
			Bitmap d = tab.getPicofdayBitmap();
			if (d != null) {
				if (imageView != null) {
					imageView.setImageBitmap(d);
				}
			}
		}
	}
	
	/**
	 * Registered with TabActivity's state in onActivityCreated, so every onChanged reapplies the
	 * picture of the day.
	 */
	public PropertiesLoadObserver observer = new PropertiesLoadObserver();
	
	private class PropertiesLoadObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			setImage();
		}

		@Override
		public void onInvalidated() {
			
		}
	}
	/**
	 * Expects non-null arguments with MODE and a FLIGHT parcelable, since showDetailView and the
	 * booking check dereference the flight.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		mode = args.getInt(MODE);

		// The screen name is "Detail/Arrival" for mode 2 and "Detail/Departure" for every other
		// mode.
		mTracker.setCurrentScreen(getActivity(), "Detail/"+((mode == 2) ? "Arrival" : "Departure"), null);

		flight = args.getParcelable(FLIGHT);
		((TabActivity) getActivity()).getState().addObserver(observer);

		showDetailView(flight, mode);
		
		// The listener reads the flight field at click time, so it acts on whatever the refresh
		// has updated.
		detailBookmark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleBookmark(flight);
			}
		});
		
		if (flight.getBookinglink() != null && (flight.getBookinglink().toLowerCase().startsWith("http://") || flight.getBookinglink().toLowerCase().startsWith("https://"))) {
			detailBook.setVisibility(Button.VISIBLE);
			detailBook.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the booking link first, then logs a select_content event for the
					// button.
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse(flight.getBookinglink());
					i.setData(u);
					startActivity(i);

					Bundle bundle = new Bundle();
					bundle.putString("content", "Book flight");
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
					mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				}
			});
		}
		else {
			detailBook.setVisibility(Button.GONE);
		}
	}
	
	/**
	 * Fills every field from the flight; it is called once at start and again after each
	 * successful refresh. The direction labels follow getMode() == "A", while the icon follows
	 * isDeparture(). The mode argument affects only the headline color and the expected-time
	 * label.
	 */
	public void showDetailView(Flight flight, int mode) {
		detailIcon.setImageBitmap(flight.isDeparture() ? departureIconWhite : arrivalIconWhite);
		detailLabelTo.setText("A".equals(flight.getMode()) ? getString(R.string.arrival_from) : getString(R.string.departure_to));
		detailTo.setText(flight.getDestination_expanded() + " (" + flight.getDestination() + ")");
		detailCarrier.setText(flight.getOperating_carrier_name());
		detailFlightnumber.setText(flight.getFlightnumber());
		detailPlaneType.setText(flight.getPlaneType());
		detailDepartureLabel.setText("A".equals(flight.getMode()) ? getString(R.string.field_date_arrival) : getString(R.string.departure_at));
		detailDeparture.setText(flight.getDateFormatted());

		// Modes 2 and 1 fix the expected label whatever the flight is. Other modes choose the
		// label from isDeparture() and use a blue headline.
		if (mode == 2) {
			detailHeadline.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.abl));
			detailExpectedLabel.setText(getString(R.string.arrival_expected));
		}
		else if (mode == 1) {
			detailHeadline.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.abl));
			detailExpectedLabel.setText(getString(R.string.departure_expected));
		}
		else {
			detailHeadline.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.blue));
			if (flight.isDeparture()) {
				detailExpectedLabel.setText(getString(R.string.departure_expected));
			}
			else {
				detailExpectedLabel.setText(getString(R.string.arrival_expected));
			}
		}
		
		// Departures take their check-in and gate from the terminal-specific getters and leave
		// those rows' visibility as it is.
		if (flight.isDeparture()) {
			detailTerminalRow.setVisibility(TableRow.GONE);
			detailCheckinLabel.setText(getString(R.string.departure_checkin));
			detailCheckin.setText(flight.getTerminalCheckin());

			detailGateLabel.setText(getString(R.string.departure_gate));
			detailGate.setText(flight.getTerminalGate());
		}
		else {
			// For arrivals, the check-in and gate rows are hidden when their values are null or
			// empty, and shown again once a refresh brings one. For departures, the terminal row
			// is hidden instead.
			if (flight.getCheckin() == null || "".equals(flight.getCheckin())) {
				detailCheckinRow.setVisibility(TableRow.GONE);
			}
			else {
				detailCheckinRow.setVisibility(TableRow.VISIBLE);
				detailCheckinLabel.setText(getString(R.string.departure_checkin));
				detailCheckin.setText(flight.getCheckin());
			}

			if (flight.getGate() == null || "".equals(flight.getGate())) {
				detailGateRow.setVisibility(TableRow.GONE);
			}
			else {
				detailGateRow.setVisibility(TableRow.VISIBLE);
				detailGateLabel.setText(getString(R.string.departure_gate));
				detailGate.setText(flight.getGate());
			}
		}

		detailTerminalLabel.setText(getString(R.string.field_terminal));
		detailTerminal.setText(flight.getTerminal());
		
	    GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.button_rounded);

		// A flight color is used only if it starts with '#', for example "#FF0000"; otherwise the
		// default color blue_filed applies.
		if (flight.getColor() != null && flight.getColor().startsWith("#")) {
			drawable.setColor(Color.parseColor(flight.getColor()));
		}
		else {
			drawable.setColor(getActivity().getApplicationContext().getResources().getColor(R.color.blue_filed));
		}
		
		// setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			detailStatus.setBackgroundDrawable(drawable);
		} else {
			detailStatus.setBackground(drawable);
		}
		
		// The status badge is hidden when the status is null or empty.
		if (flight.getStatus() != null && !flight.getStatus().isEmpty()) {
			detailStatus.setText(flight.getStatus());
			detailStatus.setVisibility(TextView.VISIBLE);
		}
		else {
			detailStatus.setVisibility(TextView.GONE);
		}
		
		detailExpected.setText(flight.getExpected());
		
		// The text is set before the visibility check, so a null or empty value clears the text
		// and also hides the row.
		if (flight.getExpected() == null || "".equals(flight.getExpected())) {
			detailExpectedRow.setVisibility(TableRow.GONE);
		}
		else {
			detailExpectedRow.setVisibility(TableRow.VISIBLE);
		}
		
		
		// The button label shows the action a click will perform, based on current bookmark
		// membership.
		if (bookmarkHelper.flightExists(flight)) {
			detailBookmark.setText(getString(R.string.remove_bookmark));
		}
		else {
			detailBookmark.setText(getString(R.string.add_bookmark));
		}
	}

	/**
	 * The host activity must implement BookmarkListener; otherwise a ClassCastException naming the
	 * activity is thrown. This runs before onCreateView, so bookmarkHelper is ready for rendering.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	bookmarkHelper = (BookmarkListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BookmarkListener");
        }
	}
	
	/**
	 * Toggles the bookmark: adds the flight if it is not stored, otherwise removes it.
	 */
	public void handleBookmark(Flight flight) {
		if (!bookmarkHelper.flightExists(flight)) {
			bookmark(flight);
		}
		else {
			unBookmark(flight);
		}
	}
	
	/**
	 * After removing, the host refreshes its bookmarks and notifies its listeners before the
	 * analytics event is logged.
	 */
	public void unBookmark(Flight flight) {
		bookmarkHelper.removeFlight(flight);
		detailBookmark.setText(getString(R.string.add_bookmark));
		bookmarkHelper.refreshBookmarks();
		bookmarkHelper.notifyListeners();

		Bundle bundle = new Bundle();
		bundle.putString("content", "Remove bookmark");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
		mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	/**
	 * The label switches to "remove" before the insert, then the host refreshes and notifies as on
	 * removal.
	 */
	public void bookmark(Flight flight) {
		detailBookmark.setText(getString(R.string.remove_bookmark));
		bookmarkHelper.insertFlight(flight);
		bookmarkHelper.refreshBookmarks();
		bookmarkHelper.notifyListeners();

		Bundle bundle = new Bundle();
		bundle.putString("content", "Add bookmark");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
		mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	/**
	 * Handles a search reply whose data Bundle carries a RESPONSE string and an int ERROR, where 0
	 * means success. The refresh spinner stops on every message, including errors.
	 */
	public class FlightHandler extends Handler {
		
		public FlightHandler() {
			
		}
		
		@Override
		public void handleMessage(Message msg) {
			String bundleResult = msg.getData().getString("RESPONSE");
			int error = msg.getData().getInt("ERROR");

			swipeLayout.setRefreshing(false);
			
			if (bundleResult != null && error == 0) {
				
				FlightSearchParser flightSearchParser = new FlightSearchParser();
				flightSearchParser.parse(bundleResult);
				
				List<Flight> flights = flightSearchParser.getFlightList();
				// Only the first result is considered, matching the one-per-page search that
				// doUpdate sends.
				if (flights != null) {

					Flight oFlight = null;
					
					if (flights.size() > 0) {
						oFlight = flights.get(0);
					}
					
					// Applies the result only if it has the same flight number and RFC date and at
					// least one of expected, status, remark or checkin is non-null and differs.
					// For example, a status that goes from "Boarding" to "Departed" triggers an
					// update, while a new null value counts as no change.
					if (oFlight != null && oFlight.getFlightnumber().equals(flight.getFlightnumber())
							&& oFlight.getRfcdate().equals(flight.getRfcdate()) 
							&&
							(
							(oFlight.getExpected() != null && !oFlight.getExpected().equals(flight.getExpected()))
							||  (oFlight.getStatus() != null && !oFlight.getStatus().equals(flight.getStatus()))
							||  (oFlight.getRemark() != null && !oFlight.getRemark().equals(flight.getRemark()))
							||  (oFlight.getCheckin() != null && !oFlight.getCheckin().equals(flight.getCheckin()))
							)
							) {
						
							// The existing flight object is updated in place, and the stored copy
							// is updated only if the flight is bookmarked; the view is then
							// rendered again.
							flight.update(oFlight);	
							if (bookmarkHelper.flightExists(oFlight)) {
								bookmarkHelper.updateFlight(oFlight);
							}
							showDetailView(flight, mode);						
					}
				}
				
			}
			
		}
	}
	
	/**
	 * Reloads the flight in the background and passes the result to the handler.
	 */
	private void doUpdate(final Flight flight, final Handler h) {

		// The search runs on a new thread because client.doSearch receives the handler h, which
		// then handles the reply on the main thread.
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				String perPage = "1";
				String page = "1";
				String flightnumber = flight.getFlightnumber();
				String countrycode = flight.getDestination_countrycode();
				String destination = flight.getDestination();
				// Any mode other than "D", ignoring case, is searched as "A".
				String mode = "D".equalsIgnoreCase(flight.getMode()) ? "D" : "A";
				// Searches one day starting at the flight's date, converted from its RFC date,
				// with one result on page 1.
				String date = ConvertUtil.getYYYYMMDDDFromRFCDate(flight.getRfcdate());
				String searchdays = "1";
		
				client.doSearch(language, perPage, page, flightnumber, countrycode, destination, mode, date, searchdays, h);
			}			
		};
		
		new Thread(runner).start();
	}
}
