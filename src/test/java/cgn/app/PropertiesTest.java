/*
 * Checks that the properties TabActivity loads from the service end up in onSaveInstanceState: the
 * locations, the terminal and parking map URLs, and the ticker. An activity rebuilt from that
 * state, after it passes through a Parcel with the server stopped, must save the same values.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import cgn.app.model.Location;
import cgn.app.model.Ticker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PropertiesTest extends AppTestBase {

	@Test
	public void propertiesComeFromTheServiceAndSurviveASavedState() {
		TabActivity activity = startTabs(new Intent());
		// The properties load asynchronously, so each poll saves the state again until both the
		// ticker and all 5 locations are present.
		waitUntil(() -> TabActivity.getTicker() != null && titles(saved(activity)).size() == 5);
		Bundle state = saved(activity);
		assertEquals("[Terminal 1, Terminal 2, P1 Terminal 1, P2 Terminal 2, P3 Holiday parking]", titles(state).toString());
		assertEquals("https://www.airport.example/app/images/terminalmap.png", TabActivity.getTerminalMap());
		assertEquals("https://www.airport.example/app/images/parkingmap.png", state.getString("parkingMap"));

		// Through a parcel, as when the process is gone, and with the service unreachable.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// Rewinds the parcel; without it readBundle would start reading at the end of the data.
		parcel.setDataPosition(0);
		// The app's class loader lets the Location and Ticker parcelables inside be unmarshalled.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		// With the service stopped, anything the rebuilt activity saves can only come from the
		// restored state.
		server.stop();
		TabActivity again = Robolectric.buildActivity(TabActivity.class).setup(restored).get();
		Bundle kept = saved(again);
		assertEquals(titles(state), titles(kept));
		assertEquals(state.getString("terminalMap"), kept.getString("terminalMap"));
		assertEquals(((Ticker) state.getParcelable("ticker")).getNews(), ((Ticker) kept.getParcelable("ticker")).getNews());
	}

	private static Bundle saved(TabActivity activity) {
		Bundle state = new Bundle();
		activity.onSaveInstanceState(state);
		return state;
	}

	private static List<String> titles(Bundle state) {
		List<String> titles = new ArrayList<String>();
		// The "loclist" entry holds Location parcelables, and their titles are taken in list
		// order.
		for (Location location : state.<Location>getParcelableArrayList("loclist")) {
			titles.add(location.getTitle());
		}
		return titles;
	}
}
