/*
 * Drives FlightSearchFragment, which is opened by the third button of the TabButton in the
 * departure list's header. Destinations answered by the service fill the autocomplete suggestions
 * and the country and destination pickers. A search by flight number, or by destination, direction
 * and date, puts a result list into search_result_container and logs a Firebase SEARCH event. One
 * test only checks that destinations arriving after the form has gone cause no exception.
 */
package cgn.app;

import static cgn.app.FlightListTest.row;
import static cgn.app.FlightListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import cgn.app.fragments.FlightFragmentTemplate;
import cgn.app.fragments.FlightSearchFragment;
import cgn.app.view.TabButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTestBase {

	@Test
	public void destinationsFillThePickersAndTheSuggestions() {
		TabActivity activity = startTabs(new Intent());
		View form = openSearch(activity).getView();
		AutoCompleteTextView search = (AutoCompleteTextView) form.findViewById(R.id.destinationSearchText);
		// The adapter is set only once the destinations have answered.
		waitUntil(() -> search.getAdapter() != null);
		List<String> suggestions = items(search.getAdapter());
		// City names, airport codes and countries are each separate suggestions, so Munich, MUC
		// and Germany all appear among the 30.
		assertEquals(30, suggestions.size());
		assertTrue(suggestions.toString(), suggestions.containsAll(Arrays.asList("Munich", "MUC", "Germany")));

		form.findViewById(R.id.SelectCountry).performClick();
		shadowOf(activity.getMainLooper()).idle();
		List<CharSequence> countries = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertEquals(7, countries.size());
		// Clicks by Germany's index, so the test does not depend on where Germany falls in the
		// list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(countries.indexOf("Germany"));
		// Only the end of the button text is checked, since the chosen country is appended to
		// whatever label comes before it.
		assertTrue(((Button) form.findViewById(R.id.SelectCountry)).getText().toString().endsWith("Germany"));

		form.findViewById(R.id.SelectDestination).performClick();
		shadowOf(activity.getMainLooper()).idle();
		// Once Germany is chosen, the destination picker lists only that country's destinations,
		// headed by the entry for all destinations.
		assertEquals(Arrays.asList(activity.getString(R.string.search_all_destinations), "Berlin Brandenburg", "Hamburg", "Munich"),
				names(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
	}

	@Test
	public void destinationsThatAnswerAfterTheFormLeftAreDropped() throws InterruptedException {
		TabActivity activity = startTabs(new Intent());
		TabButton buttons = (TabButton) departures(activity).getListView().findViewById(R.id.tabSwitcher);
		buttons.getChildAt(2).performClick();
		// Commits the switch to the search form, which starts loading destinations. The form is
		// then swapped back to departures through setButtonIndex(0) before that answer can arrive.
		activity.getSupportFragmentManager().executePendingTransactions();
		((FlightSearchFragment) shownList(activity)).setButtonIndex(0);
		activity.getSupportFragmentManager().executePendingTransactions();
		departures(activity);
		// The answer comes from another thread, so the test sleeps for real and then idles the
		// looper to run whatever it posted. The test passes if nothing is thrown.
		Thread.sleep(1000);
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void aSearchByFlightNumberShowsThatFlight() {
		TabActivity activity = startTabs(new Intent());
		View form = openSearch(activity).getView();
		((AutoCompleteTextView) form.findViewById(R.id.destinationSearchText)).setText("Munich");
		((TabButton) form.findViewById(R.id.SegementedButton)).getChildAt(1).performClick();
		((EditText) form.findViewById(R.id.flightNumberSearchText)).setText("KL 1802");
		// The flight number, chosen through child 1 of the segmented button, decides the search
		// even though destination text was also entered, as the logged event shows.
		form.findViewById(R.id.DoSearch).performClick();

		FlightFragmentTemplate results = results(activity, 1);
		assertEquals("KL 1802", text(row(results, 0), R.id.bflightnr));
		assertEquals("Amsterdam (AMS)", text(row(results, 0), R.id.bdestination));
		Bundle event = lastSearch(activity);
		assertEquals("by Flightnumber", event.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
		assertEquals("KL 1802", event.getString(FirebaseAnalytics.Param.SEARCH_TERM));
	}

	@Test
	public void aSearchByDestinationDirectionAndDateShowsTheMatches() {
		TabActivity activity = startTabs(new Intent());
		View form = openSearch(activity).getView();
		((AutoCompleteTextView) form.findViewById(R.id.destinationSearchText)).setText("Amsterdam");
		((Spinner) form.findViewById(R.id.selectArrDep)).setSelection(2);
		// Amsterdam in the destination field and position 2 of the direction spinner are set
		// before a date is picked.
		form.findViewById(R.id.SelectDate).performClick();
		shadowOf(activity.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Tomorrow is computed from the current date, so the search date always lies ahead of the
		// time the test runs. DatePickerDialog takes months 0-based, just as Calendar.MONTH gives
		// them.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		form.findViewById(R.id.DoSearch).performClick();

		FlightFragmentTemplate results = results(activity, 1);
		// Exactly one match, and it is KL 1804, not the KL 1802 that departs on the day shown in
		// the departure list.
		assertEquals("KL 1804", text(row(results, 0), R.id.bflightnr));
		Bundle event = lastSearch(activity);
		assertEquals("by Destination", event.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
		assertEquals("Amsterdam", event.getString(FirebaseAnalytics.Param.SEARCH_TERM));
	}

	private static FlightSearchFragment openSearch(TabActivity activity) {
		TabButton buttons = (TabButton) departures(activity).getListView().findViewById(R.id.tabSwitcher);
		buttons.getChildAt(2).performClick();
		waitUntil(() -> shownList(activity) instanceof FlightSearchFragment);
		return (FlightSearchFragment) shownList(activity);
	}

	private static FlightFragmentTemplate results(TabActivity activity, int count) {
		// The result fragment is added asynchronously, and its list fills in later still, so there
		// are two waits.
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.search_result_container) != null);
		FlightFragmentTemplate results = (FlightFragmentTemplate) activity.getSupportFragmentManager()
				.findFragmentById(R.id.search_result_container);
		waitUntil(() -> results.getListItemCount() > 0);
		// The count is compared only after at least one row has arrived, so a partial load would
		// fail here instead of passing early.
		assertEquals(count, results.getListItemCount());
		return results;
	}

	private static Bundle lastSearch(TabActivity activity) {
		List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getEvents();
		// Takes the most recently logged event and requires it to be a SEARCH.
		Pair<String, Bundle> last = events.get(events.size() - 1);
		assertEquals(FirebaseAnalytics.Event.SEARCH, last.first);
		return last.second;
	}

	private static List<String> items(ListAdapter adapter) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// String.valueOf turns any item type the adapter holds into text, including null.
			items.add(String.valueOf(adapter.getItem(i)));
		}
		return items;
	}

	private static List<String> names(CharSequence[] items) {
		List<String> names = new ArrayList<String>();
		for (CharSequence item : items) {
			names.add(item.toString());
		}
		return names;
	}
}
