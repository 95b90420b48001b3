/*
 * Exercises bookmarking from the flight details. It covers storing and removing KL 1802 in the
 * DBHelper database, the bookmark's extra row heading the departures list, and a refresh picking
 * up a status changed on the server. It also checks that the database reopens after cleanup. The
 * after hook resets the server status that one test changes.
 */
package cgn.app;

import static cgn.app.DetailsTest.KL_1802;
import static cgn.app.DetailsTest.openDetails;
import static cgn.app.FlightListTest.row;
import static cgn.app.FlightListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import cgn.app.fragments.DepartureFragment;
import cgn.app.model.Flight;
import cgn.app.util.DBHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BookmarkTest extends AppTestBase {

	@After
	public void restoreStatus() {
		// One test changes this flight's status on the server, so it is set back to delayed before
		// the next test runs.
		server.setStatus("KL 1802", "delayed");
	}

	@Test
	public void aBookmarkIsStoredAndHeadsTheListUntilRemoved() {
		TabActivity activity = startTabs(new Intent());
		DepartureFragment list = departures(activity);
		View details = openDetails(activity, KL_1802).getView();
		details.findViewById(R.id.btn_bookmark).performClick();

		assertEquals(activity.getString(R.string.remove_bookmark), text(details, R.id.btn_bookmark));
		assertEquals("KL 1802", stored(activity).get(0).getFlightnumber());
		// The first page holds 20 flights and the bookmark adds one heading row, giving 21.
		// Removing the bookmark below brings the count back to 20.
		assertEquals(21, list.getListItemCount());
		View first = row(list, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.headermyflights).getVisibility());
		assertEquals("KL 1802", text(first, R.id.bflightnr));

		details.findViewById(R.id.btn_bookmark).performClick();
		assertEquals(activity.getString(R.string.add_bookmark), text(details, R.id.btn_bookmark));
		assertTrue(stored(activity).isEmpty());
		assertEquals(20, list.getListItemCount());
	}

	@Test
	public void aBookmarkChangedAtTheServiceIsUpdated() {
		TabActivity activity = startTabs(new Intent());
		DepartureFragment list = departures(activity);
		openDetails(activity, KL_1802).getView().findViewById(R.id.btn_bookmark).performClick();
		// Returns from the details to the list before the server status changes.
		activity.onSupportNavigateUp();
		server.setStatus("KL 1802", "boarding");

		list.onRefresh();
		// The refresh answer arrives on a background thread, so the test waits until the stored
		// copy shows the new status, then checks that the first row shows it too.
		waitUntil(() -> "boarding".equals(stored(activity).get(0).getStatus()));
		assertEquals("boarding", text(row(list, 0), R.id.bstatus));
	}

	@Test
	public void theDatabaseOpensAgainAfterCleanup() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		Flight flight = new Flight();
		flight.setFlightnumber("KL 1802");
		flight.setRfcdate("2026-12-18T09:05:00+01:00");
		db.insertFlight(flight);
		// Cleanup must not leave the helper unusable: the next call opens the database again and
		// still finds the flight.
		db.cleanup();
		assertTrue(db.flightExists(flight));
		db.cleanup();
		db.removeFlight(flight);
		assertFalse(db.flightExists(flight));
		db.cleanup();
	}

	private static List<Flight> stored(TabActivity activity) {
		DBHelper db = new DBHelper(activity);
		try {
			return db.getFlights();
		} finally {
			// Runs in finally so that each lookup leaves no database open, even when the read
			// throws.
			db.cleanup();
		}
	}
}
