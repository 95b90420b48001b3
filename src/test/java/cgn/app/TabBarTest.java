/*
 * Checks TabActivity's five tab indicators: each shows its highlighted icon when selected and its
 * grey icon otherwise. It also checks that the flights list shows again after returning to the
 * flights tab.
 */
package cgn.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;

public class TabBarTest extends AppTestBase {

	/**
	 * GREY and HIGHLIGHTED are indexed by tab, so entry i of each belongs to tab i.
	 */
	private static final int[] GREY = { R.drawable.plane_grey, R.drawable.car_grey, R.drawable.news_grey,
			R.drawable.coupon_grey, R.drawable.info_grey };
	private static final int[] HIGHLIGHTED = { R.drawable.plane, R.drawable.car, R.drawable.news,
			R.drawable.coupon, R.drawable.info };

	@Test
	public void theSelectedTabIsHighlightedAndTheOthersGrey() {
		TabActivity activity = startTabs(new Intent());
		FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(R.id.tabHost);
		TabWidget tabs = tabHost.getTabWidget();
		assertEquals(5, tabs.getChildCount());
		assertEquals("Coupons", ((TextView) tabs.getChildAt(3).findViewById(R.id.text)).getText().toString());
		assertIcons(tabs, 0);

		tabHost.setCurrentTab(3);
		assertIcons(tabs, 3);
		tabHost.setCurrentTab(0);
		assertIcons(tabs, 0);
		// Back on the flights tab, its list shows again.
		waitUntil(() -> shownList(activity) != null && shownList(activity).getView().isShown());
	}

	private static void assertIcons(TabWidget tabs, int selected) {
		for (int i = 0; i < 5; i++) {
			ImageView icon = (ImageView) tabs.getChildAt(i).findViewById(R.id.icon);
			// getCreatedFromResId reveals which resource the icon was loaded from. With selected =
			// 3, tab 3 expects R.drawable.coupon and every other tab its grey icon.
			assertEquals("tab " + i, i == selected ? HIGHLIGHTED[i] : GREY[i],
					shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
