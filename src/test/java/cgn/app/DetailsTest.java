/*
 * Opens a flight's details by simulating a tap on the departure or arrival list, which places a
 * DetailsFragment in details_container. The tests then check the fields shown, the back
 * navigation, a pull-to-refresh that picks up a changed status, a check-in row that appears after
 * new data, and the booking button. Statuses are changed at the server, and restoreStatus resets
 * them afterwards.
 */
package cgn.app;

import static cgn.app.FlightListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import cgn.app.fragments.DepartureFragment;
import cgn.app.fragments.DetailsFragment;
import cgn.app.fragments.FlightFragmentTemplate;
import cgn.app.model.Flight;

import org.junit.After;
import org.junit.Test;

public class DetailsTest extends AppTestBase {

	/** List positions (after the header) of two departures of the stand-in's schedule. */
	static final int KL_1802 = 5;
	static final int EW_9640 = 7;

	@After
	public void restoreStatus() {
		// Put back after every test, because tappingAFlightShowsItsDetails expects KL 1802 to read
		// "delayed" whatever ran before it.
		server.setStatus("KL 1802", "delayed");
	}

	@Test
	public void tappingAFlightShowsItsDetails() {
		TabActivity activity = startTabs(new Intent());
		View details = openDetails(activity, KL_1802).getView();
		assertEquals("KLM", text(details, R.id.details_carrier));
		assertEquals("KL 1802", text(details, R.id.details_flightnumber));
		assertEquals("E190", text(details, R.id.details_planetype));
		assertEquals("Amsterdam (AMS)", text(details, R.id.details_to));
		assertEquals("Terminal 1, check-in 130-132", text(details, R.id.details_checkin));
		assertEquals("Terminal 1, gate C04", text(details, R.id.details_gate));
		assertEquals("09:05", text(details, R.id.details_expected));
		assertEquals("delayed", text(details, R.id.details_status));
		// The status label's background is a GradientDrawable tinted to match the status. For
		// "delayed" its default color is 0xffe65100.
		assertEquals(0xffe65100, ((GradientDrawable) details.findViewById(R.id.details_status).getBackground())
				.getColor().getDefaultColor());
		// KL 1802 shows no booking button, while EW 9640 does, as
		// theBookingButtonOpensTheBookingLink shows.
		assertEquals(View.GONE, details.findViewById(R.id.btn_book_flight).getVisibility());

		// Up navigation removes the details fragment. The looper is idled so the pending
		// transaction runs before the check.
		activity.onSupportNavigateUp();
		shadowOf(activity.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.details_container));
	}

	@Test
	public void pullToRefreshAppliesWhatChangedAtTheService() {
		TabActivity activity = startTabs(new Intent());
		DetailsFragment details = openDetails(activity, KL_1802);
		server.setStatus("KL 1802", "boarding");
		// Calls onRefresh directly, as the pull gesture would. The new status arrives
		// asynchronously, hence the wait.
		details.onRefresh();
		waitUntil(() -> "boarding".equals(text(details.getView(), R.id.details_status)));
	}

	@Test
	public void anArrivalsCheckInRowShowsOnceARefreshBringsOne() {
		TabActivity activity = startTabs(new Intent());
		FlightFragmentTemplate arrivals = arrivals(activity);
		// Position 1 is the first arrival after the list header.
		arrivals.onListItemClick(arrivals.getListView(), null, 1, 1);
		DetailsFragment details = (DetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_container);
		View row = details.getView().findViewById(R.id.details_checkin_row);
		assertEquals(View.GONE, row.getVisibility());

		// Changes the Flight taken from the fragment's arguments and hands it back through
		// showDetailView, the way a refresh would. This checks that the row is shown once a
		// check-in value exists.
		Flight flight = details.getArguments().getParcelable(DetailsFragment.FLIGHT);
		flight.setCheckin("Terminal 2, check-in 210-214");
		details.showDetailView(flight, 2);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("Terminal 2, check-in 210-214", text(details.getView(), R.id.details_checkin));
	}

	@Test
	public void theBookingButtonOpensTheBookingLink() {
		TabActivity activity = startTabs(new Intent());
		View details = openDetails(activity, EW_9640).getView();
		details.findViewById(R.id.btn_book_flight).performClick();
		Intent booking = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, booking.getAction());
		assertEquals("https://www.airport.example/app/book?flight=EW9640", booking.getDataString());
	}

	/**
	 * Shared with other tests. It taps the departure list with no view and with the same value as
	 * position and id, then returns whatever fragment now sits in details_container.
	 */
	static DetailsFragment openDetails(TabActivity activity, int position) {
		DepartureFragment list = departures(activity);
		list.onListItemClick(list.getListView(), null, position, position);
		return (DetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_container);
	}
}
