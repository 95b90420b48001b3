/*
 * Robolectric tests checking that the news ticker and the picture of the day appear both in the
 * departures list header and in a flight's details view. They also check that the details view
 * picks up a picture delivered later through the activity state's observers, and that a ticker
 * click opens only a web link. The last test checks that destroying the activity shuts down its
 * repeating fetch. Every display check goes through assertShown, which polls until the served text
 * and the activity's current bitmap are both in place.
 */
package cgn.app;

import static cgn.app.DetailsTest.KL_1802;
import static cgn.app.DetailsTest.openDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cgn.app.model.Ticker;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TickerPictureTest extends AppTestBase {

	/**
	 * Expected ticker text; assertShown waits until the ticker view holds exactly this string.
	 */
	private static final String NEWS = "Winter timetable: please allow extra time for security checks in Terminal 1.";

	@Test
	public void tickerAndPictureShowInTheListHeaderAndTheDetails() {
		TabActivity activity = startTabs(new Intent());
		View header = departures(activity).getListView();
		assertShown(activity, header, R.id.ticker, R.id.imageView);

		header.findViewById(R.id.ticker).performClick();
		// getNextStartedActivity removes the recorded intent from the queue, so later null checks
		// in this class only see starts caused after this point.
		assertEquals("https://www.airport.example/app/news", shadowOf(activity).getNextStartedActivity().getDataString());

		View details = openDetails(activity, KL_1802).getView();
		assertShown(activity, details, R.id.text_ticker_title, R.id.pic_of_day);
		// A picture that arrives after the details opened shows too.
		ImageView picture = (ImageView) details.findViewById(R.id.pic_of_day);
		// Clearing the drawable first means the bitmap can only come back through the observer
		// notification, not from when the view was created.
		picture.setImageDrawable(null);
		activity.getState().notifyObservers();
		assertEquals(activity.getPicofdayBitmap(), ((BitmapDrawable) picture.getDrawable()).getBitmap());
	}

	@Test
	public void aTickerWithAPercentSignAndNoWebLinkShowsButOpensNothing() throws ReflectiveOperationException {
		TabActivity activity = startTabs(new Intent());
		View header = departures(activity).getListView();
		assertShown(activity, header, R.id.ticker, R.id.imageView);
		// set(null, ...) works only because "ticker" is a static field; the activity then reads
		// this object, so later setUrl calls on it take effect without setting the field again.
		Field field = TabActivity.class.getDeclaredField("ticker");
		field.setAccessible(true);
		Ticker ticker = new Ticker();
		ticker.setNews("Parking: 50% off");
		field.set(null, ticker);
		activity.getState().notifyObservers();
		// The percent sign must reach the view unchanged, so "50%" is checked literally.
		assertEquals("Parking: 50% off", ((TextView) header.findViewById(R.id.ticker)).getText().toString());
		header.findViewById(R.id.ticker).performClick();
		// A ticker with news but no URL still shows, yet clicking it starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A tel: URL is not a web link, so the details ticker must open nothing either.
		ticker.setUrl("tel:0123456");
		openDetails(activity, KL_1802).getView().findViewById(R.id.text_ticker_title).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theRepeatingFetchEndsWithTheActivity() throws ReflectiveOperationException {
		// setup() drives the activity through create, start and resume, so the scheduler exists
		// before destroy runs.
		ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, new Intent()).setup();
		controller.destroy();
		Field scheduler = TabActivity.class.getDeclaredField("scheduler");
		scheduler.setAccessible(true);
		assertTrue(((ExecutorService) scheduler.get(controller.get())).isShutdown());
	}

	/**
	 * Uses == on the bitmaps, so the image must hold the very Bitmap object the activity has at
	 * that moment; the visibility check runs only after waitUntil succeeds.
	 */
	private static void assertShown(TabActivity activity, View view, int ticker, int picture) {
		TextView text = (TextView) view.findViewById(ticker);
		ImageView image = (ImageView) view.findViewById(picture);
		// The properties are fetched twice at start, so a second picture may replace the first.
		waitUntil(() -> NEWS.equals(text.getText().toString()) && image.getDrawable() != null
				&& activity.getPicofdayBitmap() == ((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, text.getVisibility());
	}
}
