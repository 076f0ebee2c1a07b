/*
 * Builds the settings screen from an XML resource and attaches a click handler to four preferences
 * found by key. One preference shows the device's current time zone and opens the system date
 * settings. One opens the app's store page. One starts a prefilled email through a chooser. The
 * last shows an About dialog built from an inflated layout.
 */
package veldedor.app.msiaprayertimes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.TimeZone;

import uk.co.deanwild.flowtextview.FlowTextView;

public class SettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		final TimeZone tz = TimeZone.getDefault();
		
		// findPreference returns null for a key missing from the XML, and the calls below would
		// then throw. These keys must match those in settings.xml.
		Preference prefSTZ = findPreference("prefSTZ");
		Preference rateUs = findPreference("rateUs");
		Preference emailUs = findPreference("emailUs");
		Preference aboutUs = findPreference("aboutUs");
		
		PreferenceManager.getDefaultSharedPreferences(this);
		
		// Read once in onCreate, so changing the zone in system settings only shows here after the
		// activity is recreated. For the zone with ID Asia/Kuala_Lumpur, the summary is its short
		// non-daylight name followed by "(Asia/Kuala_Lumpur)".
		prefSTZ.setSummary( tz.getDisplayName(false, TimeZone.SHORT) + " (" + tz.getID() + ")");
		
		prefSTZ.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = 
				new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
				startActivity(i);
				// Returning false leaves the click unhandled, so any default action the Preference
				// has from XML still runs after this one. Each handler in this class returns
				// false.
				return false;
			}	
		});
		
		
		rateUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse("https://play.google.com/store/apps/details?id=veldedor.app.msiaprayertimes"));
				startActivity(i);
				// overridePendingTransition applies only to the transition just started, so it
				// must directly follow startActivity.
				SettingActivity.this.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
				return false;
			}	
		});
		
		emailUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(android.content.Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", "support@app-support.example", null));
				i.putExtra(Intent.EXTRA_SUBJECT,
						"Support | Worldwide Muslim Prayer Time | Customer Feedback");
				i.putExtra(Intent.EXTRA_TEXT, "Feedback");
				// A mailto SENDTO intent limits the targets to mail apps, and the chooser asks the
				// user to pick one each time.
				startActivity(Intent.createChooser(i, "Send Email"));
				SettingActivity.this.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
				return false;
			}
		});
		
		aboutUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater inflater = getLayoutInflater();
				RelativeLayout rl =  new RelativeLayout(SettingActivity.this);
				RelativeLayout.LayoutParams rlParams = 
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rl.setLayoutParams(rlParams);
				// The RelativeLayout is passed only so the layout's root keeps its layout_*
				// attributes; attachToRoot is false, so the dialog becomes the view's real parent.
				View aboutUsView = inflater.inflate(R.layout.about_us_fragment, rl, false);
				FlowTextView tv = (FlowTextView) aboutUsView.findViewById(R.id.about_us_textview);
				tv.setText(getResources().getString(R.string.about_us_msg));
				tv.setTextSize(28);
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
				builder.setTitle("About Us");
				builder.setView(aboutUsView);
				builder.setNeutralButton("CLOSE", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				return false;
			}
		});
	}

}
