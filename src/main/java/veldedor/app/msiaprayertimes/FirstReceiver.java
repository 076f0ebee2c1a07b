package veldedor.app.msiaprayertimes;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Receives the alarms MainActivity.setAlarm schedules. A notification is posted only while the
 * switch saved under the prayer's lower-case name is on; it plays the res/raw sound that
 * "alarmsound" names.
 */
public class FirstReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String alarmName = intent.getStringExtra("alarmName");
		SharedPreferences prefs = context.getSharedPreferences("PrayerTimeMsiaPref", Context.MODE_PRIVATE);
		// A switch that was never saved counts as on, as the alarm dialog shows it.
		if (!prefs.getBoolean(alarmName.toLowerCase(), true)) {
			return;
		}
		String sound = PreferenceManager.getDefaultSharedPreferences(context).getString("alarmsound", "sound7");
		int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
		
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(alarmName)
				.setContentText(intent.getStringExtra("alarmDesc"))
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId))
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification per prayer name, so a new alarm for the same prayer replaces the old one.
		nm.notify(alarmName.hashCode(), notification);
	}
}
