/*
 * Checks the mosque page at pager position 2 against the stub server's venues: the order and
 * content of the list, the map intent for a tapped row, and the error layout when no location is
 * known.
 */
package veldedor.app.msiaprayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MosqueFragmentTest extends TestBase {

	@Test
	public void listsNearbyMosquesNearestFirstAndOpensTheTappedOneOnAMap() {
		MainActivity activity = startApp();
		ListView list = (ListView) page(activity, 2).getView().findViewById(R.id.mosque_lv);
		// The stand-in's mosques within 50 km of the point in Kuala Lumpur, out of file order.
		assertEquals(7, list.getAdapter().getCount());
		double previous = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String distance = ((TextView) row.findViewById(R.id.mosque_item_distance)).getText().toString();
			assertTrue(distance, distance.endsWith(" KM"));
			// Each row shows a number followed by " KM"; each parsed value must be at least the
			// one before it, so the list runs nearest first.
			double km = Double.parseDouble(distance.replace(" KM", ""));
			assertTrue(km >= previous);
			previous = km;
		}
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Masjid Negara", ((TextView) first.findViewById(R.id.mosque_item_name)).getText().toString());
		assertEquals("Jalan Perdana, Kuala Lumpur", ((TextView) first.findViewById(R.id.mosque_item_address)).getText().toString());

		list.performItemClick(first, 0, 0);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The tapped venue's coordinates fill both the geo point and the query, with six decimals.
		assertEquals("geo:3.141700,101.691300?q=3.141700,101.691300", map.getDataString());
	}

	@Test
	public void aVenueWithoutAnAddressIsListedWithTheOthersNearestFirst() {
		// A second point, where one of the four venues has no address; the names must still come
		// nearest first.
		setLocation(2.2000, 102.2480);
		ListView list = (ListView) page(startApp(), 2).getView().findViewById(R.id.mosque_lv);
		String[] names = {"Masjid Kampung Hulu", "Masjid Tengkera", "Masjid Selat Melaka", "Masjid Al-Azim"};
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.mosque_item_name)).getText().toString());
		}
	}

	@Test
	public void withNoKnownLocationRetryKeepsTheErrorLayoutShown() {
		// A NaN latitude leaves no known location, so the error layout shows at start and again
		// after a retry.
		setLocation(Double.NaN, 0);
		View page = page(startApp(), 2).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.error_layout_mosque).getVisibility());
		page.findViewById(R.id.error_button_mosque).performClick();
		idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.error_layout_mosque).getVisibility());
	}
}
