/*
 * Checks that StartViewActivity opens TabActivity either when the intro video ends or when a touch
 * is released. It runs on the Robolectric runner directly, without AppTestBase.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import cgn.app.activities.StartViewActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void introIsOneSecond() {
		// Gives the intro's resource URI a 1000 ms duration with no preparation delay, so playback
		// completes one second after it starts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cgn.app/" + R.raw.intro),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void theIntroEndOpensTheTabs() {
		Activity splash = Robolectric.buildActivity(StartViewActivity.class).setup().get();
		// After 500 ms the intro is still playing, so nothing has been started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		// Adding 600 ms gives 1100 ms, which passes the 1000 ms end. Completion then starts the
		// tabs and finishes the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(TabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aTouchOpensTheTabs() {
		Activity splash = Robolectric.buildActivity(StartViewActivity.class).setup().get();
		// A press alone starts nothing. Only the release that follows it opens the tabs.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(TabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
