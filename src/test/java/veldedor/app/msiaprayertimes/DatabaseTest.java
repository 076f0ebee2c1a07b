/*
 * Checks the round trip through the times table and the place picker's result. row builds the six
 * times of one day, and AlarmTest reuses it.
 */
package veldedor.app.msiaprayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DatabaseTest extends TestBase {

	/**
	 * Each time is first plus k steps, with k from 0 for Subuh to 5 for Isyak, so a step of 1
	 * gives first through first + 5.
	 */
	static PrayerTimeClass row(String date, long first, long step) {
		PrayerTimeClass row = new PrayerTimeClass();
		row.setDate(date);
		row.setSubuh(first);
		row.setSyuruk(first + 1 * step);
		row.setZohor(first + 2 * step);
		row.setAsar(first + 3 * step);
		row.setMaghrib(first + 4 * step);
		row.setIsyak(first + 5 * step);
		return row;
	}

	@Test
	public void storedTimesAreReadBackByDateAndDeleted() {
		Database db = new Database(context());
		ArrayList<PrayerTimeClass> month = new ArrayList<PrayerTimeClass>();
		month.add(row("1/12/2026", 1764539000L, 1));
		month.add(row("2/12/2026", 1764625000L, 1));
		db.addTime(month);

		PrayerTimeClass second = db.getTime("2/12/2026");
		assertEquals(1764625000L, second.getSubuh());
		// Isyak is first + 5 because the step is 1.
		assertEquals(1764625005L, second.getIsyak());
		assertNull(db.getTime("3/12/2026"));
		assertEquals(2, db.getAll().size());

		db.deleteTimes();
		assertEquals(0, db.getAll().size());
		assertNull(db.getTime("1/12/2026"));
	}

	@Test
	public void pickedPlaceReturnsItsCode() throws Exception {
		// An empty filter keeps the full list, so this is the code of its first row.
		assertEquals("mlk-0", pick(""));
		assertEquals("jhr-0", pick("Batu Pa"));
		assertEquals("wlp-2", pick("Putraj"));
	}

	/** Types the filter into PlaceListClass, picks the first row and returns the "code" it gives. */
	static String pick(String filter) throws Exception {
		PlaceListClass picker = Robolectric.buildActivity(PlaceListClass.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.place_list_lv);
		int all = list.getAdapter().getCount();
		if (!filter.isEmpty()) {
			((EditText) picker.findViewById(R.id.place_list_search_box)).setText(filter);
			// The filter runs off the main thread, and a smaller count shows that it has finished;
			// idleUntil gives up after 250 tries of 20 ms.
			idleUntil(() -> list.getAdapter().getCount() < all);
		}
		// Picking row 0 should make PlaceListClass return that row's text as "place" together with
		// its code.
		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(list.getAdapter().getItem(0), result.getStringExtra("place"));
		return result.getStringExtra("code");
	}
}
