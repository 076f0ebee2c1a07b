/*
 * Points a compass needle at the Qibla. onCreateView reads the last known location once, stores
 * the great-circle bearing to the Kaaba in bearing, and shows it both as text and as the needle's
 * starting rotation. onResume registers for orientation events and onPause unregisters, so heading
 * updates arrive only between the two. Each event turns the needle by bearing minus the current
 * heading. When no location is known, the text shows an error and the needle never moves.
 */
package veldedor.app.msiaprayertimes;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Turns a needle toward the Qibla. The bearing to the Kaaba is computed once from the last known
 * location; the orientation sensor's heading then turns the needle while the page is resumed.
 */
public class CompassFragment extends Fragment implements SensorEventListener {

	/**
	 * Kaaba coordinates in decimal degrees, the fixed end point of every bearing this class
	 * computes.
	 */
	private static final double KAABA_LATITUDE = 21.4225;
	private static final double KAABA_LONGITUDE = 39.8262;
	
	private View rootView;
	private ImageView needle;
	private TextView bearingText;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private Location location;
	/**
	 * Degrees clockwise from north, set only when a location was found; it stays 0 otherwise.
	 */
	private float bearing;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.compass_fragment, container, false);
		needle = (ImageView) rootView.findViewById(R.id.compass_needle);
		bearingText = (TextView) rootView.findViewById(R.id.compass_bearing);
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		// Passive provider first, then network, as MosqueFragment reads it.
		location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			Toast.makeText(getActivity(), "GPS Location cannot be determined!", Toast.LENGTH_SHORT).show();
			bearingText.setText("GPS Location cannot be determined!");
		} else {
			bearing = qiblaBearing(location.getLatitude(), location.getLongitude());
			bearingText.setText("Qibla " + Math.round(bearing) + "\u00b0");
			needle.setRotation(bearing);
		}
		return rootView;
	}
	
	/** Initial great-circle bearing from the given point to the Kaaba, 0 to 360 degrees from north. */
	public static float qiblaBearing(double latitude, double longitude) {
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(KAABA_LATITUDE);
		double dLng = Math.toRadians(KAABA_LONGITUDE - longitude);
		// y and x are the east and north parts of the starting direction on the sphere, and
		// atan2(y, x) turns them into an angle between -180 and 180 degrees.
		double y = Math.sin(dLng) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
		// Adding 360 and taking the remainder maps the angle into 0 to 360, so -67 becomes 293
		// while 120 stays 120.
		return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// A device without this sensor gets no listener, and the needle keeps the fixed bearing
		// set in onCreateView.
		if (orientation != null) {
			sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops events while the page is not resumed; the next onResume registers again.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the heading, degrees clockwise from north.
		if (location != null) {
			// Rotating by bearing minus heading keeps the needle on the Qibla as the device turns:
			// a bearing of 293 with a heading of 100 gives 193.
			needle.setRotation(bearing - event.values[0]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
