package veldedor.app.msiaprayertimes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * The device's part for the tests: the stand-in server, a last known location in Kuala Lumpur, a
 * network, and AsyncTasks run at once so that each test sees their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

	static final double KL_LATITUDE = 3.1390, KL_LONGITUDE = 101.6869;

	@Before
	public void setUpDevice() throws Exception {
		StubServer.start(Integer.getInteger("stub.port"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setLocation(KL_LATITUDE, KL_LONGITUDE);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void setLocation(double latitude, double longitude) {
		Location location = null;
		if (!Double.isNaN(latitude)) {
			location = new Location(LocationManager.PASSIVE_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		}
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
	}

	static void setOnline(boolean online) {
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	static MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** The fragment that the pager shows at a position. */
	static Fragment page(MainActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}
}
