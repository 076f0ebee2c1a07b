/*
 * Checks both ends of the alarm path. setAlarm must schedule FirstReceiver broadcasts only for
 * times still ahead, and FirstReceiver must post a notification only for prayers whose switch is
 * on. Stored times are in seconds, and each trigger is expected at that value times 1000.
 */
package veldedor.app.msiaprayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmTest extends TestBase {

	@Test
	public void setAlarmSchedulesOnlyFutureTimesForFirstReceiver() {
		// Seconds, the unit the rows store.
		long now = System.currentTimeMillis() / 1000;
		ArrayList<PrayerTimeClass> rows = new ArrayList<PrayerTimeClass>();
		// Each row runs from Subuh to Isyak one hour apart. The first row ends 68400 s in the
		// past. The second row has Subuh and Syuruk in the past, Zohor at now, and Asar, Maghrib
		// and Isyak 1, 2 and 3 hours ahead.
		rows.add(DatabaseTest.row("16/12/2026", now - 86400, 3600));
		rows.add(DatabaseTest.row("17/12/2026", now - 7200, 3600));
		new Database(context()).addTime(rows);

		new MainActivity().setAlarm(context());

		List<ShadowAlarmManager.ScheduledAlarm> alarms =
				shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		String[] names = {"Asar", "Maghrib", "Isyak"};
		// Zohor, which falls on now itself, is expected to be left out along with every past time.
		assertEquals(names.length, alarms.size());
		for (int i = 0; i < names.length; i++) {
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(i);
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(FirstReceiver.class.getName(), intent.getComponent().getClassName());
			assertEquals(names[i], intent.getStringExtra("alarmName"));
			// Alarm i is due i + 1 hours ahead, so Asar is expected at (now + 3600) * 1000 ms.
			assertEquals((now + 3600 * (i + 1)) * 1000, alarm.getTriggerAtMs());
		}
	}

	@Test
	public void firstReceiverNotifiesOnlyForPrayersSwitchedOnInTheAlarmDialog() {
		TimeFragment times = (TimeFragment) page(startApp(), 0);
		View page = times.getView();
		MainActivityTest.tap(page.findViewById(R.id.tf_alarms));
		ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alarm_menu_lv);
		assertEquals(6, rows.getAdapter().getCount());
		// Position 2 is the day's third prayer, Zohor; switching it off saves false under "zohor",
		// the key FirstReceiver reads.
		Switch zohor = (Switch) rows.getAdapter().getView(2, null, rows).findViewById(R.id.alarm_menu_item_switch);
		assertTrue(zohor.isChecked());
		zohor.performClick();
		assertFalse(context().getSharedPreferences("PrayerTimeMsiaPref", 0).getBoolean("zohor", true));
		// Below API 14 the dialog's rows are check boxes.
		CheckBox subuh = (CheckBox) times.new CustomMenuAdapterFroyo().getView(0, null, rows).findViewById(R.id.alarm_menu_item_checkbox);
		assertTrue(subuh.isChecked());
		subuh.performClick();
		assertFalse(context().getSharedPreferences("PrayerTimeMsiaPref", 0).getBoolean("subuh", true));
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

		new FirstReceiver().onReceive(context(), alarm("Zohor"));
		new FirstReceiver().onReceive(context(), alarm("Subuh"));
		// Both names map to saved false values, so the receiver returns before building any
		// notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		new FirstReceiver().onReceive(context(), alarm("Asar"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Asar", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Time for Asar prayers.", shown.extras.getString(Notification.EXTRA_TEXT));
		// No "alarmsound" preference is set, so the receiver falls back to sound7.
		assertEquals("android.resource://veldedor.app.msiaprayertimes/" + R.raw.sound7, shown.sound.toString());
	}

	/**
	 * Builds the broadcast with the two extras that FirstReceiver reads.
	 */
	static Intent alarm(String name) {
		return new Intent(context(), FirstReceiver.class).putExtra("alarmName", name).putExtra("alarmDesc", "Time for " + name + " prayers.");
	}
}
