/*
 * Walks through the settings screen, opened from the menu image on the prayer times page, and
 * checks the click action of each preference.
 */
package veldedor.app.msiaprayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingActivityTest extends TestBase {

	@Test
	public void menuImageOpensSettingsAndEachEntryDoesItsJob() {
		MainActivity activity = startApp();
		page(activity, 0).getView().findViewById(R.id.tf_menu).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
		// Built from the intent that MainActivity sent, so it starts with whatever extras that
		// intent carries.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();

		Preference timeZone = click(settings, "prefSTZ");
		assertEquals("MYT (Asia/Kuala_Lumpur)", timeZone.getSummary().toString());
		// The time zone entry's summary names the zone, and clicking it opens the system date
		// settings.
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

		click(settings, "rateUs");
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is checked only by its ending, which is the app's package id.
		assertTrue(store.getDataString().endsWith("?id=veldedor.app.msiaprayertimes"));

		click(settings, "emailUs");
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual request, which is read back from EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());

		click(settings, "aboutUs");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// The dialog text must equal the about_us_msg string resource.
		assertEquals(settings.getString(R.string.about_us_msg),
				((TextView) about.findViewById(R.id.about_us_textview)).getText().toString());
	}

	@SuppressWarnings("deprecation")
	static Preference click(SettingActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return preference;
	}
}
