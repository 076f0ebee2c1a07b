/*
 * Hosts the app's three-page swipe screen and, on every launch after the first, schedules
 * prayer-time alarms. onCreate sets up banner and interstitial ads on API 11 and up, then seeds or
 * reads preferences. It then wires a ViewPager to three custom tab views: touching a tab moves the
 * pager, and a page change updates which tab label is selected. setAlarm runs off the UI thread
 * through AsyncAlarm. It reads every stored day from Database, expands each day into six
 * AlarmPrayerClass entries, and registers a wake-up broadcast to FirstReceiver for each entry
 * still in the future.
 */
package veldedor.app.msiaprayertimes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends FragmentActivity{

	private ViewPager vp;
	/**
	 * prefs is the private "PrayerTimeMsiaPref" file holding firstTime and the six per-prayer
	 * switches, while alarmPref is the default preferences file holding alarmsound.
	 */
	private SharedPreferences prefs,alarmPref;
	private SharedPreferences.Editor editor,alarmEditor;
	private LinearLayout compassTab,clockTab,moonstarTab;
	private ImageView compassImg,clockImg,moonstarImg;
	private TextView compass_tab,prayer_tab,mosque_tab;
	/**
	 * Stays null below API 11, so every use of it must check for null first.
	 */
	private InterstitialAd inter;
	private View.OnTouchListener otl;
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The interstitial is only created on API 11 and above
		if(inter!=null && inter.isLoaded()){
			inter.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
		}else{
			AdView aView=(AdView)findViewById(R.id.adView);

			AdRequest req=new AdRequest.Builder().build();

			aView.loadAd(req);
			
			// The interstitial is loaded here but not shown; onStart shows it on a later start
			// once loading has finished.
			inter=new InterstitialAd(this);
			inter.setAdUnitId(getResources().getString(R.string.ad_unit_id_2));
			AdRequest interRequest=new AdRequest.Builder().build();
			inter.loadAd(interRequest);
			
			inter.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					
					// Loads a fresh ad after each close, so the next onStart has one ready to
					// show.
					AdRequest interRequest=new AdRequest.Builder().build();
					inter.loadAd(interRequest);
				}

				
				
			});
			
			
		}
		
		//Creating shared preferences to save ringtone choice for prayer alarms.
		prefs=getSharedPreferences("PrayerTimeMsiaPref",Context.MODE_PRIVATE);
		alarmPref=PreferenceManager.getDefaultSharedPreferences(this);
		editor=prefs.edit();
		alarmEditor=alarmPref.edit();
		
		// The presence of the key, not its stored value, marks a returning user. The first launch
		// only writes defaults and schedules no alarms, while every later launch reschedules them
		// in the background.
		if(prefs.contains("firstTime")){	//If this is not the first time the user is using the apps
			new AsyncAlarm().execute(this);
			editor.putBoolean("firstTime", false);
			editor.commit();
		}else{	//If this is the first time the user is using the app
			editor.putBoolean("firstTime", true);
			//Setting the value of alarm in different prayer times (On/Off)
			editor.putBoolean("subuh", true);
			editor.putBoolean("syuruk", true);
			editor.putBoolean("zohor", true);
			editor.putBoolean("asar", true);
			editor.putBoolean("maghrib", true);
			editor.putBoolean("isyak", true);
			// The ringtone choice goes to the default preferences, separate from the prayer
			// switches, so both editors are committed.
			alarmEditor.putString("alarmsound", "sound7");
			alarmEditor.commit();
			editor.commit();
		}
		
		vp=(ViewPager) findViewById(R.id.pager);
	
		compassTab=(LinearLayout) findViewById(R.id.fake_actionbar_compass_tab);
		clockTab=(LinearLayout) findViewById(R.id.fake_actionbar_clock_tab);
		moonstarTab=(LinearLayout) findViewById(R.id.fake_actionbar_moonstar_tab);
		
		prayer_tab=(TextView) findViewById(R.id.prayer_tab);
		compass_tab=(TextView) findViewById(R.id.compass_tab);
		mosque_tab=(TextView) findViewById(R.id.mosque_tab);
		
		// The adapter's page order (time, compass, mosque) is what the tab listener and
		// onPageSelected index against.
		vp.setAdapter(new SolatPagerAdapter(getSupportFragmentManager()));
		// With three pages, a limit of 2 keeps every fragment alive while swiping, and the pager
		// opens on the prayer times, page 0.
		vp.setOffscreenPageLimit(2);
		vp.setCurrentItem(0);
		
		// One listener serves all three tab views and dispatches by view id.
		otl=new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The tab shows as selected while pressed, and the page switches only on release.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setSelected(true);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					v.setSelected(false);
					// The ids map onto the adapter's order: the clock tab goes to page 0
					// (TimeFragment), the compass tab to page 1 and the moonstar tab to page 2
					// (MosqueFragment).
					switch(v.getId()){
					case R.id.fake_actionbar_compass_tab: 
						vp.setCurrentItem(1);
						break;
					case R.id.fake_actionbar_clock_tab:
						vp.setCurrentItem(0); 
						break;
					case R.id.fake_actionbar_moonstar_tab:
						vp.setCurrentItem(2);
						break;
					}	
				}
				// Returning true consumes every event, so these views get no further touch or
				// click handling of their own.
				return true;
			}
		};
		
		compassTab.setOnTouchListener(otl);
		clockTab.setOnTouchListener(otl);
		moonstarTab.setOnTouchListener(otl);
		
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// Keeps exactly one label selected per page. There is no default branch, so any
				// other position leaves the labels as they were.
				switch(pos){
				case 0: 
					prayer_tab.setSelected(true);
					compass_tab.setSelected(false);
					mosque_tab.setSelected(false);
					break;
				case 1:
					prayer_tab.setSelected(false);
					compass_tab.setSelected(true);
					mosque_tab.setSelected(false);
					break;
				case 2:
					prayer_tab.setSelected(false);
					compass_tab.setSelected(false);
					mosque_tab.setSelected(true);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Does database reads and many AlarmManager calls, which is why onCreate runs it through
	 * AsyncAlarm rather than on the UI thread.
	 */
	public void setAlarm(Context context)
	{
		Database db = new Database(context);
		// Holds six entries per stored day in a fixed order, so an entry's index is day times six
		// plus the prayer slot (Subuh 0 through Isyak 5).
		ArrayList<AlarmPrayerClass> timesLong = new ArrayList<AlarmPrayerClass>();
		int i;
		
		ArrayList<PrayerTimeClass> times = db.getAll();	
		for(i = 0; i < times.size(); i++)
		{
			AlarmPrayerClass subuhClass = new AlarmPrayerClass();
			// Stored values are seconds; the alarms take milliseconds.
			subuhClass.setTime(times.get(i).getSubuh() * 1000);
			subuhClass.setAlarmName("Subuh");
			subuhClass.setAlarmDesc("Time for Subuh prayers."); 
			
			AlarmPrayerClass syurukClass = new AlarmPrayerClass();
			syurukClass.setTime(times.get(i).getSyuruk() * 1000);
			syurukClass.setAlarmName("Syuruk");
			syurukClass.setAlarmDesc("Time for Syuruk prayers.");
			
			AlarmPrayerClass zohorClass = new AlarmPrayerClass();
			zohorClass.setTime(times.get(i).getZohor() * 1000);
			zohorClass.setAlarmName("Zohor");
			zohorClass.setAlarmDesc("Time for Zohor prayers.");
			
			AlarmPrayerClass asarClass = new AlarmPrayerClass();
			asarClass.setTime(times.get(i).getAsar() * 1000);
			asarClass.setAlarmName("Asar");
			asarClass.setAlarmDesc("Time for Asar prayers.");
			
			AlarmPrayerClass maghribClass = new AlarmPrayerClass();
			maghribClass.setTime(times.get(i).getMaghrib() * 1000);
			maghribClass.setAlarmName("Maghrib");
			maghribClass.setAlarmDesc("Time for Maghrib prayers.");
			
			AlarmPrayerClass isyakClass = new AlarmPrayerClass();
			isyakClass.setTime(times.get(i).getIsyak() * 1000);
			isyakClass.setAlarmName("Isyak");
			isyakClass.setAlarmDesc("Time for Isyak prayers.");
			
			timesLong.add(subuhClass);
			timesLong.add(syurukClass);
			timesLong.add(zohorClass);
			timesLong.add(asarClass);
			timesLong.add(maghribClass);
			timesLong.add(isyakClass);
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The current time is read once and used as the cutoff for every entry.
		Calendar tempCal = Calendar.getInstance();

		for(i = 0; i < timesLong.size(); i++)
		{
			// Times already past are skipped. For example, at midday today's Subuh and Syuruk get
			// no alarm, while Zohor and the later prayers do.
			if((tempCal.getTimeInMillis()) < timesLong.get(i).getTime())
			{
				// Setting up intent for the custom broadcast receiver
				Intent intent = new Intent(context, FirstReceiver.class);
				Log.d("Alarm Name Set", timesLong.get(i).getAlarmName());
				// The name and description travel as extras on the broadcast that FirstReceiver
				// receives.
				intent.putExtra("alarmName", timesLong.get(i).getAlarmName());
				intent.putExtra("alarmDesc", timesLong.get(i).getAlarmDesc());

				// Setting up pendingIntent for the AlarmManager.set().
				PendingIntent pi = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// The list index i is the PendingIntent request code, so each slot gets its own
				// alarm. Because AlarmManager replaces an alarm whose PendingIntent matches,
				// running setAlarm again updates slots at the same index instead of adding
				// duplicates. For example, with two days stored, index 7 is the second day's
				// Syuruk.
				am.set(AlarmManager.RTC_WAKEUP, timesLong.get(i).getTime(), pi);
			}
		}
	}
	
	/**
	 * Takes the Context as its first execute argument and calls the enclosing activity's setAlarm
	 * on a worker thread.
	 */
	public class AsyncAlarm extends AsyncTask<Context,Void,Void>{
		
		@Override
		protected Void doInBackground(Context... params) {
			setAlarm(params[0]);
			return null;
		}
	}
	
    /**
     * Builds a new fragment per position. FragmentPagerAdapter calls getItem only when the
     * fragment for that position is not already in the manager, and a count of 3 keeps positions
     * within the three cases.
     */
    private class SolatPagerAdapter extends FragmentPagerAdapter{
		
		public SolatPagerAdapter(FragmentManager fm) {
			super(fm);
		}
	
		@Override
		public Fragment getItem(int pos) {
			Fragment fragment=null;
			switch(pos){
			case 0: fragment=new TimeFragment(); break;
			case 1: fragment=new CompassFragment(); break;
			case 2: fragment=new MosqueFragment(); break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
