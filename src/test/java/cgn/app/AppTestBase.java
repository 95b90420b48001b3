package cgn.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import airport.stub.AirportServer;
import cgn.app.fragments.ArrivalFragment;
import cgn.app.fragments.DepartureFragment;
import cgn.app.fragments.FlightFragmentTemplate;
import cgn.app.view.TabButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in Robolectric with the stand-in airport server up; answers arrive on background
 * threads, so the tests wait for them while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected AirportServer server;

	@Before
	public void startServer() {
		server = AirportServer.start();
		freshProcess();
	}

	@After
	public void restoreServer() {
		AirportServer.start();
	}

	/**
	 * Each test is a fresh start of the app, but Robolectric keeps the static fields of its
	 * classes between tests: TabActivity's loaded properties go back to their initial values.
	 */
	private static void freshProcess() {
		try {
			for (String name : new String[] { "picofdayBitmap", "picofday", "terminalMap", "parkingMap", "mainContact", "ticker" }) {
				Field field = TabActivity.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
			Field locations = TabActivity.class.getDeclaredField("locationList");
			locations.setAccessible(true);
			locations.set(null, new ArrayList<Object>());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper, its clock going on, until the condition holds (at most 10 s). */
	protected static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static TabActivity startTabs(Intent intent) {
		return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
	}

	/** The flight list shown in the flights tab. */
	protected static FlightFragmentTemplate shownList(TabActivity activity) {
		return (FlightFragmentTemplate) activity.getSupportFragmentManager().findFragmentById(R.id.bottom_fragment_container);
	}

	/** Waits for the first page of departures in the started app. */
	protected static DepartureFragment departures(TabActivity activity) {
		waitUntil(() -> shownList(activity) instanceof DepartureFragment && shownList(activity).getListItemCount() > 0);
		return (DepartureFragment) shownList(activity);
	}

	/** Switches the started app's flight list to arrivals and waits for their first page. */
	protected static FlightFragmentTemplate arrivals(TabActivity activity) {
		TabButton buttons = (TabButton) departures(activity).getListView().findViewById(R.id.tabSwitcher);
		buttons.getChildAt(1).performClick();
		waitUntil(() -> shownList(activity) instanceof ArrivalFragment && shownList(activity).getListItemCount() > 0);
		return shownList(activity);
	}

	protected static Fragment tab(TabActivity activity, int index) {
		return activity.getSupportFragmentManager().findFragmentByTag("tab" + (index + 1));
	}
}
