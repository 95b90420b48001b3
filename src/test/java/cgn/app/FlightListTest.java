/*
 * Checks the paged flight lists. The departures' first page shows 20 of 23 flights, with another
 * page pending. A tap on the footer row, or scrolling to the end, loads the rest, and both a pull
 * and the refresh menu item go back to page one. Arrivals fit in one page of 12, and an
 * unreachable service leaves the empty text. row and text are shared with DetailsTest and
 * SearchTest.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cgn.app.fragments.DepartureFragment;
import cgn.app.fragments.DetailsFragment;
import cgn.app.fragments.FlightFragmentTemplate;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class FlightListTest extends AppTestBase {

	@Test
	public void departuresListThePageOfTheService() {
		DepartureFragment list = departures(startTabs(new Intent()));
		// 20 rows are loaded out of a total of 23, so isNextpage is true.
		assertEquals(20, list.getListItemCount());
		assertEquals(23, list.getCount());
		assertTrue(list.isNextpage());
		View row = row(list, 0);
		assertEquals("TK 1684", text(row, R.id.flightnr));
		assertEquals("Istanbul (IST)", text(row, R.id.destination));
		assertEquals("departed", text(row, R.id.status));
		assertEquals("Terminal 1, gate C14", text(row, R.id.departure_gate));
		assertEquals("EW 9640", text(row(list, 6), R.id.flightnr));
	}

	@Test
	public void tappingTheFooterOrScrollingToTheEndLoadsTheNextPage() {
		TabActivity activity = startTabs(new Intent());
		DepartureFragment list = departures(activity);
		// List positions include the header, so they run one ahead of adapter rows: position 20
		// opens the flight of row 19. Position 21 is then the footer.
		list.onListItemClick(list.getListView(), null, 20, 20);
		DetailsFragment details = (DetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_container);
		assertEquals(text(row(list, 19), R.id.flightnr), text(details.getView(), R.id.details_flightnumber));

		// Tapping the footer loads page two: 20 + 3 rows make 23, and no page is left.
		list.onListItemClick(list.getListView(), null, 21, 21);
		waitUntil(() -> list.getListItemCount() == 23);
		assertFalse(list.isNextpage());

		// Reloads to page one, then selects the last item and lays out the ListView at 480x800.
		// The list then sees its end reached and loads page two again, this time without a tap.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_flights));
		waitUntil(() -> list.getListItemCount() == 20);
		ListView listView = list.getListView();
		listView.setSelection(listView.getCount() - 1);
		listView.layout(0, 0, 480, 800);
		waitUntil(() -> list.getListItemCount() == 23);
	}

	@Test
	public void pullToRefreshAndTheRefreshItemReloadPageOne() {
		TabActivity activity = startTabs(new Intent());
		DepartureFragment list = departures(activity);
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh_flights).isVisible());
		list.requestMoreFlights();
		waitUntil(() -> list.getListItemCount() == 23);

		list.onRefresh();
		waitUntil(() -> list.getListItemCount() == 20);
		// The page counter returns to 1 after the reload.
		assertEquals(1, list.getPage());

		list.requestMoreFlights();
		waitUntil(() -> list.getListItemCount() == 23);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh_flights));
		waitUntil(() -> list.getListItemCount() == 20);

		// A failed reload shows the empty text and ends the loading state.
		server.stop();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh_flights));
		TextView empty = (TextView) list.getView().findViewById(android.R.id.empty);
		waitUntil(() -> activity.getString(R.string.empty_result).equals(empty.getText().toString()));
		// The swipe spinner stops even though the reload failed.
		assertFalse(((SwipeRefreshLayout) list.getView().findViewById(R.id.swipe_container)).isRefreshing());
	}

	@Test
	public void arrivalsListTheServicesArrivals() {
		TabActivity activity = startTabs(new Intent());
		DepartureFragment departures = departures(activity);
		FlightFragmentTemplate arrivals = arrivals(activity);
		// Once the arrivals are shown, the departure fragment is no longer added.
		assertFalse(departures.isAdded());
		assertEquals(12, arrivals.getListItemCount());
		assertFalse(arrivals.isNextpage());
		assertEquals("EW 9461", text(row(arrivals, 0), R.id.flightnr));
		assertEquals("Berlin Brandenburg (BER)", text(row(arrivals, 0), R.id.destination));
	}

	@Test
	public void anUnreachableServiceShowsTheEmptyText() {
		server.stop();
		TabActivity activity = startTabs(new Intent());
		// The service is down before the tabs start, so first wait for any list fragment, then for
		// its empty text.
		waitUntil(() -> shownList(activity) != null);
		TextView empty = (TextView) shownList(activity).getView().findViewById(android.R.id.empty);
		waitUntil(() -> activity.getString(R.string.empty_result).equals(empty.getText().toString()));
		assertEquals(0, shownList(activity).getListItemCount());
	}

	static View row(FlightFragmentTemplate list, int position) {
		// Builds a fresh view for an adapter position with no recycled view, so rows can be read
		// without a layout pass. Adapter positions have no header: 0 is the first flight.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
