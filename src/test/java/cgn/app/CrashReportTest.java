/*
 * Follows a crash from end to end. TopExceptionHandler writes the trace to "stack.trace" and
 * passes the throwable on to the previous default handler. On the next start of TabActivity,
 * CrashReportActivity offers the trace in a dialog and deletes the file. Yes sends the trace so it
 * shows up in server.crashReports(); No only finishes the activity. The @Before/@After pair
 * replaces and restores the process-wide default handler, so later tests get the original back.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cgn.app.activities.CrashReportActivity;
import cgn.app.util.TopExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CrashReportTest extends AppTestBase {

	/**
	 * Throwables that reached the replacement default handler, in order.
	 */
	private final List<Throwable> passedOn = new ArrayList<Throwable>();
	/**
	 * Default handler in place before the test, put back by restoreHandler.
	 */
	private Thread.UncaughtExceptionHandler before;

	/** The platform's default handler, which the app's handler passes the crash on to. */
	@Before
	public void platformHandler() {
		before = Thread.getDefaultUncaughtExceptionHandler();
		// The replacement only records the throwable, so a simulated crash does not take down the
		// test run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void anUncaughtExceptionIsWrittenAndPassedOn() {
		Context app = RuntimeEnvironment.getApplication();
		IllegalStateException crash = crash(app);
		// assertSame proves the very throwable was passed on, not a copy or a wrapper.
		assertSame(crash, passedOn.get(0));
		assertTrue(CrashReportActivity.fileExists("stack.trace", app));
	}

	@Test
	public void theNextStartOffersTheTraceAndYesSendsIt() {
		AlertDialog offer = nextStartOffersTheReport();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The send is asynchronous. The report appears at index reportsBefore once the count grows
		// past it.
		waitUntil(() -> server.crashReports().size() > reportsBefore);
		String report = server.crashReports().get(reportsBefore);
		assertTrue(report, report.startsWith("java.lang.IllegalStateException: crash in the test"));
	}

	@Test
	public void noSendsNothing() {
		AlertDialog offer = nextStartOffersTheReport();
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Nothing signals that no send happened, so the test waits a fixed 500 ms before checking
		// that the count is unchanged.
		long end = System.currentTimeMillis() + 500;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertTrue(reporter.isFinishing());
		assertEquals(reportsBefore, server.crashReports().size());
	}

	/**
	 * Set by nextStartOffersTheReport and read by the tests after it returns.
	 */
	private int reportsBefore;
	private CrashReportActivity reporter;

	private AlertDialog nextStartOffersTheReport() {
		Context app = RuntimeEnvironment.getApplication();
		crash(app);
		// Counted after the crash but before the report activity starts, so any later send shows
		// as a size above this.
		reportsBefore = server.crashReports().size();
		// Starting the tabs after a crash must first launch CrashReportActivity, carrying the next
		// intent.
		Intent next = shadowOf(startTabs(new Intent())).getNextStartedActivity();
		assertEquals(CrashReportActivity.class.getName(), next.getComponent().getClassName());

		reporter = Robolectric.buildActivity(CrashReportActivity.class, next).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("crash in the test"));
		// Once the offer is shown the trace file is gone, so a further start would not offer it
		// again.
		assertFalse(CrashReportActivity.fileExists("stack.trace", app));
		return offer;
	}

	private static IllegalStateException crash(Context app) {
		IllegalStateException crash = new IllegalStateException("crash in the test");
		// Calls the handler directly instead of throwing, so the test thread keeps running.
		new TopExceptionHandler(app).uncaughtException(Thread.currentThread(), crash);
		return crash;
	}
}
