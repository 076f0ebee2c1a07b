/*
 * Checks that the pager holds three pages and starts on the prayer times, and that each tab moves
 * the pager and selects only its own label.
 */
package veldedor.app.msiaprayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class MainActivityTest extends TestBase {

	@Test
	public void startsWithThreePagesOnThePrayerTimes() {
		MainActivity activity = startApp();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(page(activity, pager.getCurrentItem()) instanceof TimeFragment);
	}

	@Test
	public void eachTabShowsItsOwnPageAndHighlightsItsLabel() {
		MainActivity activity = startApp();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		int[] tabs = {R.id.fake_actionbar_clock_tab, R.id.fake_actionbar_compass_tab, R.id.fake_actionbar_moonstar_tab};
		int[] labels = {R.id.prayer_tab, R.id.compass_tab, R.id.mosque_tab};
		Class<?>[] pages = {TimeFragment.class, CompassFragment.class, MosqueFragment.class};
		// Runs backward from 2 so that every tap changes the page, since the pager starts at 0.
		for (int tab = 2; tab >= 0; tab--) {
			tap(activity.findViewById(tabs[tab]));
			idle();
			assertEquals(tab, pager.getCurrentItem());
			assertTrue(pages[tab].isInstance(page(activity, tab)));
			for (int label = 0; label < 3; label++) {
				// Exactly the tapped tab's label is selected, and the other two are not.
				assertEquals(label == tab, activity.findViewById(labels[label]).isSelected());
			}
		}
	}

	/**
	 * Sends a down event and an up event 50 ms apart at (1, 1), so the view's own touch handling
	 * turns them into a click.
	 */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
