package cgn.app;

import static cgn.app.DetailsTest.KL_1802;
import static cgn.app.DetailsTest.openDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class TickerPictureTest extends AppTestBase {

	private static final String NEWS = "Winter timetable: please allow extra time for security checks in Terminal 1.";

	@Test
	public void tickerAndPictureShowInTheListHeaderAndTheDetails() {
		TabActivity activity = startTabs(new Intent());
		View header = departures(activity).getListView();
		assertShown(activity, header, R.id.ticker, R.id.imageView);

		header.findViewById(R.id.ticker).performClick();
		assertEquals("https://www.airport.example/app/news", shadowOf(activity).getNextStartedActivity().getDataString());

		View details = openDetails(activity, KL_1802).getView();
		assertShown(activity, details, R.id.text_ticker_title, R.id.pic_of_day);
		// A picture that arrives after the details opened shows too.
		ImageView picture = (ImageView) details.findViewById(R.id.pic_of_day);
		picture.setImageDrawable(null);
		activity.getState().notifyObservers();
		assertEquals(activity.getPicofdayD(), ((BitmapDrawable) picture.getDrawable()).getBitmap());
	}

	private static void assertShown(TabActivity activity, View view, int ticker, int picture) {
		TextView text = (TextView) view.findViewById(ticker);
		ImageView image = (ImageView) view.findViewById(picture);
		waitUntil(() -> NEWS.equals(text.getText().toString()) && image.getDrawable() != null);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(activity.getPicofdayD(), ((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
