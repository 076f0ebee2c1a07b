/*
 * Runs the whole app once with real threads instead of TestBase's inline AsyncTasks, then steps
 * through the three pages. settle waits for the startup work. Each page is then shown, given a
 * second of looper time, printed as text and drawn to a PNG. The location comes from the lat and
 * lng system properties, which default to the Kuala Lumpur point.
 */
package veldedor.app.msiaprayertimes;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app as a user would: `mvn -B test -Dtest=Launch` (-Dlat=... -Dlng=... for another
 * place). This does the device's part only: the stand-in server, a last known location, and time
 * for the background tasks; it prints each page and saves a screenshot of it to target/launch/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		StubServer.start(Integer.getInteger("stub.port"));
		TestBase.setLocation(Double.parseDouble(System.getProperty("lat", "" + TestBase.KL_LATITUDE)),
				Double.parseDouble(System.getProperty("lng", "" + TestBase.KL_LONGITUDE)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tasks run on the AsyncTask pool here, so their results reach the views only after
		// settle.
		settle();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		View times = TestBase.page(activity, 0).getView();
		ListView mosques = (ListView) TestBase.page(activity, 2).getView().findViewById(R.id.mosque_lv);
		String[] pages = {"prayer-times", "qibla", "mosques"};
		new File("target/launch").mkdirs();
		for (int i = 0; i < pages.length; i++) {
			// Switches without smooth scrolling, then runs a second of looper time so the page is
			// laid out before it is read and drawn.
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("== " + pages[i]);
			if (i == 0) {
				System.out.println(text(times, R.id.tf_current_location) + ", next: " + text(times, R.id.tf_next_prayer_name)
						+ " " + text(times, R.id.tf_next_prayer_time));
				int[][] rows = {{R.id.tf_subuh_label, R.id.tf_subuh}, {R.id.tf_syuruk_label, R.id.tf_syuruk},
						{R.id.tf_zohor_label, R.id.tf_zohor}, {R.id.tf_asar_label, R.id.tf_asar},
						{R.id.tf_maghrib_label, R.id.tf_maghrib}, {R.id.tf_isyak_label, R.id.tf_isyak}};
				for (int[] row : rows) {
					System.out.println("  " + text(times, row[0]) + " " + text(times, row[1]));
				}
			} else if (i == 1) {
				System.out.println(text(TestBase.page(activity, 1).getView(), R.id.compass_bearing));
			} else {
				ListAdapter adapter = mosques.getAdapter();
				// The mosque list may have no adapter, and then no rows are printed.
				for (int m = 0; adapter != null && m < adapter.getCount(); m++) {
					View row = adapter.getView(m, null, mosques);
					System.out.println("  " + text(row, R.id.mosque_item_name) + " | " + text(row, R.id.mosque_item_address)
							+ " | " + text(row, R.id.mosque_item_distance));
				}
			}
			View screen = activity.getWindow().getDecorView();
			// The bitmap is sized from the decor view, so the 360 by 640 dp xhdpi configuration
			// gives 720 by 1280 pixels.
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/launch/" + pages[i] + ".png")) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** Lets the AsyncTasks run on their own threads until none is left, for 30 seconds at the most. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// At most 300 rounds of 100 ms, which is 30 s. The loop ends early after 5 quiet rounds in
		// a row, that is 500 ms with no task running or queued, and any busy round resets the
		// count.
		for (int i = 0, quiet = 0; i < 300 && quiet < 5; i++) {
			Thread.sleep(100);
			// Delivers results that the tasks posted back to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
