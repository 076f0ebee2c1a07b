/*
 * Robolectric tests that start the app and check the prayer-times page against the rows the
 * Database holds for today. Each test starts the app with helpers from TestBase, acts on the page
 * by clicking views, returning a picker result or changing the online state, and lets the main
 * looper run. It then compares the page with today's stored row through assertShows. Which prayer
 * is highlighted is worked out from the current clock, so the check relies on the same wall time
 * the app used when it drew the page.
 */
package veldedor.app.msiaprayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TimeFragmentTest extends TestBase {

	/**
	 * TIMES and NAMES keep the order of six(), subuh to isyak, so one index pairs a view, a name
	 * and a time, and reordering any of the three breaks that pairing.
	 */
	static final int[] TIMES = {R.id.tf_subuh, R.id.tf_syuruk, R.id.tf_zohor, R.id.tf_asar, R.id.tf_maghrib, R.id.tf_isyak};
	static final String[] NAMES = {"SUBUH", "SYURUK", "ZOHOR", "ASAR", "MAGHRIB", "ISYAK"};

	static PrayerTimeClass today() {
		Calendar now = Calendar.getInstance();
		// The key is day/month/year without zero padding, with Calendar's zero-based month plus
		// one: 5 March 2024 gives "5/3/2024".
		return new Database(context()).getTime(now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR));
	}

	static long[] six(PrayerTimeClass row) {
		return new long[] {row.getSubuh(), row.getSyuruk(), row.getZohor(), row.getAsar(), row.getMaghrib(), row.getIsyak()};
	}

	/** The page shows the stored row for today in HH:mm and highlights the first prayer still to come. */
	static void assertShows(View page, PrayerTimeClass row) {
		long[] times = six(row);
		// If every time has passed, next stays at 5, which is ISYAK.
		int next = 5;
		// The loop runs from last to first, so the lowest index still in the future wins: between
		// zohor and asar it sets next to 5, then 4, then 3 (ASAR).
		for (int i = 5; i >= 0; i--) {
			// Stored times are epoch seconds, so they are scaled to milliseconds before being
			// compared with the clock.
			if (System.currentTimeMillis() < times[i] * 1000) {
				next = i;
			}
		}
		for (int i = 0; i < 6; i++) {
			TextView time = (TextView) page.findViewById(TIMES[i]);
			// The expected text uses the JVM's default time zone.
			assertEquals(new SimpleDateFormat("HH:mm").format(new Date(times[i] * 1000)), time.getText().toString());
			assertEquals(i == next ? Color.parseColor("#223c4a") : Color.WHITE, time.getCurrentTextColor());
		}
		assertEquals(NAMES[next], ((TextView) page.findViewById(R.id.tf_next_prayer_name)).getText().toString());
	}

	@Test
	public void firstStartFetchesStoresAndShowsTodaysTimes() {
		View page = page(startApp(), 0).getView();
		// One stored row is expected for each day of the current month.
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), new Database(context()).getAll().size());
		assertEquals("ALOR GAJAH", ((TextView) page.findViewById(R.id.tf_current_location)).getText().toString());
		assertShows(page, today());
	}

	@Test
	public void choosingAPlaceInTheFirstSessionShowsThatPlacesTimes() throws Exception {
		MainActivity activity = startApp();
		View page = page(activity, 0).getView();
		// This is saved before the place changes, so the later assertNotEquals shows the rows were
		// replaced and not kept.
		long alorGajahSubuh = today().getSubuh();

		page.findViewById(R.id.tf_current_location).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		PlaceListClass picker = Robolectric.buildActivity(PlaceListClass.class, request.intent).setup().get();
		((EditText) picker.findViewById(R.id.place_list_search_box)).setText("Kuchi");
		ListView list = (ListView) picker.findViewById(R.id.place_list_lv);
		// The list is filtered after the text changes, so the test waits until only one place
		// matches before clicking it.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("swk-17", result.getStringExtra("code"));
		// Passes the picker's result back to the activity as if the system had returned it.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		idle();

		assertEquals("KUCHING", ((TextView) page.findViewById(R.id.tf_current_location)).getText().toString());
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), new Database(context()).getAll().size());
		assertNotEquals(alorGajahSubuh, today().getSubuh());
		assertShows(page, today());
	}

	@Test
	public void aFetchThatStoresNoRowForTodayShowsTheErrorLayoutAndFetchesNoMore() {
		View page = page(startApp(), 0).getView();
		new Database(context()).deleteTimes();
		// Points the next fetch at a code under which no row for today gets stored.
		context().getSharedPreferences("PrayerTimeMsiaPref", 0).edit().putString("code", "xxx-0").commit();
		page.findViewById(R.id.error_button).performClick();
		// At most 20 tasks are run, so a fetch that kept posting new work would leave the looper
		// busy and fail the next assertion.
		for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(View.VISIBLE, page.findViewById(R.id.error_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.main_layout).getVisibility());
	}

	@Test
	public void offlineBothPagesShowTheirErrorAndRetryFetchesOnceConnected() {
		setOnline(false);
		MainActivity activity = startApp();
		View times = page(activity, 0).getView();
		View mosques = page(activity, 2).getView();
		assertEquals(View.VISIBLE, times.findViewById(R.id.error_layout).getVisibility());
		assertEquals(View.GONE, times.findViewById(R.id.main_layout).getVisibility());
		assertEquals(View.VISIBLE, mosques.findViewById(R.id.error_layout_mosque).getVisibility());

		// A retry while still offline must leave the error layout showing.
		times.findViewById(R.id.error_button).performClick();
		assertEquals(View.VISIBLE, times.findViewById(R.id.error_layout).getVisibility());

		setOnline(true);
		times.findViewById(R.id.error_button).performClick();
		mosques.findViewById(R.id.error_button_mosque).performClick();
		idle();
		assertEquals(View.GONE, times.findViewById(R.id.error_layout).getVisibility());
		assertShows(times, today());
		assertEquals(View.GONE, mosques.findViewById(R.id.error_layout_mosque).getVisibility());
		assertTrue(((ListView) mosques.findViewById(R.id.mosque_lv)).getAdapter().getCount() > 0);
	}
}
