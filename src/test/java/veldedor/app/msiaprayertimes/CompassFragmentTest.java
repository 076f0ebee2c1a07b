/*
 * Checks the Qibla page at pager position 1: its bearing text, the needle's turn with the heading,
 * and the message shown when there is no location.
 */
package veldedor.app.msiaprayertimes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class CompassFragmentTest extends TestBase {

	@Test
	public void showsTheQiblaBearingFromKualaLumpur() {
		View page = page(startApp(), 1).getView();
		// From the Kuala Lumpur location that TestBase sets, the bearing rounds to 293 degrees.
		assertEquals("Qibla 293\u00b0", ((TextView) page.findViewById(R.id.compass_bearing)).getText().toString());
	}

	@Test
	public void headingTurnsTheNeedleByBearingMinusHeading() {
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// Added before startApp so that onResume finds the sensor and registers the fragment.
		shadowOf(sensors).addSensor(orientation);
		View needle = page(startApp(), 1).getView().findViewById(R.id.compass_needle);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {100, 0, 0}).build());
		// A heading of 100 degrees turns the needle to the bearing less 100.
		assertEquals(CompassFragment.qiblaBearing(KL_LATITUDE, KL_LONGITUDE) - 100, needle.getRotation(), 0.001);
	}

	@Test
	public void noLocationShowsTheMessageOnTheCompassAndTheErrorOnTheMosquePage() {
		// A NaN latitude makes setLocation store no location, so both pages take their no-location
		// path.
		setLocation(Double.NaN, Double.NaN);
		MainActivity activity = startApp();
		assertEquals("GPS Location cannot be determined!",
				((TextView) page(activity, 1).getView().findViewById(R.id.compass_bearing)).getText().toString());
		assertEquals(View.VISIBLE, page(activity, 2).getView().findViewById(R.id.error_layout_mosque).getVisibility());
	}
}
