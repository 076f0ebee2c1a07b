/*
 * Shows one day's six prayer times for a saved place. The times come from a local Database, which
 * is filled by fetching a month of rows from a JSON web service. onCreateView either starts
 * GetPrayerTime, when the "firstTime" preference is set, or calls loadAllTimesOnTextView. The two
 * call each other: the task stores rows and then redraws through loadAllTimesOnTextView, and that
 * method starts the task when today's row is missing, using the fetched flag to stop a second
 * round. The place picker, the retry button and the alarm dialog all work through one
 * SharedPreferences file and its single editor. Every path that changes one of the main and error
 * layouts also changes the other.
 */
package veldedor.app.msiaprayertimes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TimeFragment extends Fragment {

    /**
     * Assigned only on the firstTime path of onCreateView and in RetryListener. onActivityResult
     * builds its own local instance instead.
     */
    private ConnectionDetector cd;
    private View rootView;
    private TextView errorText, placeName, alarms;
    /**
     * Shown as a pair: mainLayout holds the times and errorLayout holds the retry button. Code
     * that hides one shows the other.
     */
    private RelativeLayout errorLayout, mainLayout;
    private Button errorButton, button;
    private TextView subuh, syuruk, zohor, asar, maghrib, isyak;
    /**
     * Set here and again on the background thread in GetPrayerTime.doInBackground, where its month
     * and year date the stored rows. loadAllTimesOnTextView declares a local of the same name, so
     * it never reads this field.
     */
    private Calendar current;
    private TextView nextPrayerName, nextPrayerTime;
    private TextView subuhLabel, syurukLabel, zohorLabel, asarLabel, maghribLabel, isyakLabel;
    /**
     * Holds "firstTime", "code", "place" and one boolean per prayer ("subuh" to "isyak") for the
     * alarm toggles. The fragment, GetPrayerTime and both adapters all read this one instance.
     */
    private SharedPreferences prefs;
    /**
     * One editor is shared by the fragment and both adapters. Each put is followed by commit(),
     * which writes to disk at once on the calling thread, so values are stored before the next
     * line runs.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs2;
    private ImageView menu;
    private ImageView pin;
    /**
     * True while GetPrayerTime's onPostExecute reloads the view, so that loadAllTimesOnTextView
     * shows the error layout instead of starting another fetch when no row for today was stored.
     */
    private boolean fetched;
    /**
     * The order must match three things: the column order of each fetched inner array, the
     * preference keys used by position in both adapters, and the getCount of 6 those adapters
     * return.
     */
    private String[] prayerList = {"SUBUH", "SYURUK", "ZOHOR", "ASAR", "MAGHRIB", "ISYAK"};

    /**
     * Wires every view and listener before choosing how to fill the screen, so any later callback
     * finds its fields set. It returns the inflated view right away, while a started GetPrayerTime
     * finishes later on the UI thread.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.time_fragment, container, false);
        errorText = (TextView) rootView.findViewById(R.id.error_text);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_layout);
        errorButton = (Button) rootView.findViewById(R.id.error_button);
        alarms = (TextView) rootView.findViewById(R.id.tf_alarms);
        nextPrayerTime = (TextView) rootView.findViewById(R.id.tf_next_prayer_time);
        nextPrayerName = (TextView) rootView.findViewById(R.id.tf_next_prayer_name);
        placeName = (TextView) rootView.findViewById(R.id.tf_current_location);
        current = Calendar.getInstance();
        // The file name must be the same wherever these keys are read, or the saved code and place
        // would not be found.
        prefs = getActivity().getSharedPreferences("PrayerTimeMsiaPref", Context.MODE_PRIVATE);
        editor = prefs.edit();

        subuh = (TextView) rootView.findViewById(R.id.tf_subuh);
        syuruk = (TextView) rootView.findViewById(R.id.tf_syuruk);
        zohor = (TextView) rootView.findViewById(R.id.tf_zohor);
        asar = (TextView) rootView.findViewById(R.id.tf_asar);
        maghrib = (TextView) rootView.findViewById(R.id.tf_maghrib);
        isyak = (TextView) rootView.findViewById(R.id.tf_isyak);
        subuhLabel = (TextView) rootView.findViewById(R.id.tf_subuh_label);
        syurukLabel = (TextView) rootView.findViewById(R.id.tf_syuruk_label);
        zohorLabel = (TextView) rootView.findViewById(R.id.tf_zohor_label);
        asarLabel = (TextView) rootView.findViewById(R.id.tf_asar_label);
        maghribLabel = (TextView) rootView.findViewById(R.id.tf_maghrib_label);
        isyakLabel = (TextView) rootView.findViewById(R.id.tf_isyak_label);

        // One listener instance serves the place name. Tapping it opens the place list, whose
        // result arrives in onActivityResult.
        PlaceOnClick thisClick = new PlaceOnClick();

        placeName.setOnClickListener(thisClick);

        menu = (ImageView) rootView.findViewById(R.id.tf_menu);
        // Started with startActivity and no request code, so no result from SettingActivity comes
        // back to onActivityResult.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        // Returning true consumes every touch event, so the view's own click handling never runs.
        // The dialog opens on ACTION_UP only, and the selected state follows the press.
        alarms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Below API 14, which has no Switch, the rows use CustomMenuAdapterFroyo with a
                // CheckBox, and the text colour is swapped by hand while pressed. Otherwise
                // CustomMenuAdapter with a Switch is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setSelected(true);
                        alarms.setTextColor(Color.WHITE);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setSelected(false);

                        alarms.setTextColor(Color.BLACK);

                        // The new RelativeLayout serves only as the parent passed to inflate, so
                        // the root's layout parameters can be resolved. Since attachToRoot is
                        // false, alarmView is not added to it and is placed in the dialog instead.
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        RelativeLayout rl = new RelativeLayout(getActivity());
                        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rl.setLayoutParams(rlParams);
                        View alarmView = inflater.inflate(R.layout.alarm_menu, rl, false);
                        ListView lv = (ListView) alarmView.findViewById(R.id.alarm_menu_lv);
                        // The adapter reads each toggle's state from prefs as its row is drawn, so
                        // the dialog shows the last committed values.
                        CustomMenuAdapterFroyo adapter = new CustomMenuAdapterFroyo();

                        lv.setAdapter(adapter);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Alarms");
                        builder.setView(alarmView);
                        // Close only dismisses. Each toggle has already been committed when it
                        // changed, so nothing is left to save here.
                        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                } else {
                    // Same dialog as the branch above, but with Switch rows. The text colour is
                    // left to the view's selected state and not set by hand.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setSelected(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setSelected(false);

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        RelativeLayout rl = new RelativeLayout(getActivity());
                        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rl.setLayoutParams(rlParams);
                        View alarmView = inflater.inflate(R.layout.alarm_menu, rl, false);
                        ListView lv = (ListView) alarmView.findViewById(R.id.alarm_menu_lv);
                        CustomMenuAdapter adapter = new CustomMenuAdapter();

                        lv.setAdapter(adapter);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Alarms");
                        builder.setView(alarmView);
                        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }

                return true;
            }
        });

        // The flag defaults to false when absent, and this fragment only reads it. When it is
        // true, a network fetch replaces whatever the database holds. Otherwise
        // loadAllTimesOnTextView tries the stored rows first.
        if (prefs.getBoolean("firstTime", false)) {
            cd = new ConnectionDetector(getActivity());
            // Without a connection no fetch is tried. The error layout is shown, and its retry
            // button checks the connection again.
            if (cd.isConnectingToInternet()) {
                new GetPrayerTime().execute();
            } else {
                mainLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        } else {
            loadAllTimesOnTextView();
        }

        // Set after the branch above, but still before any started task reaches onPostExecute on
        // the UI thread, so the retry button is wired whenever the error layout appears.
        errorButton.setOnClickListener(new RetryListener());

        return rootView;
    }

    /**
     * Fetches the times for the selected code and stores one row per array entry, dated day
     * index+1 of the month of the fetch. It then redraws the view on the UI thread, or shows the
     * error layout when nothing was stored.
     */
    public class GetPrayerTime extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so each task instance owns
         * exactly one dialog.
         */
        private ProgressDialog pd;
        /**
         * Starts null for every new task. It is non-null after doInBackground only when a "200"
         * response was parsed without a JSONException, and it may then be empty if the times array
         * was empty.
         */
        private ArrayList<PrayerTimeClass> times;

        @Override
        protected Void doInBackground(Void... params) {
            // The saved code is used, defaulting to "mlk-0".
            String code = prefs.getString("code", "mlk-0");
            // The code is added to the query string exactly as saved, with no encoding. A code
            // that contains reserved characters would change the request.
            String results = Internet.queryOnly("http://mpt.i906.my/mpt.json?code=" + code + "&filter=3");

            // Logs the whole response body under the app's tag.
            Log.d("PrayerTimeMsiaTag", "Results : " + results);

            // Any JSONException, including from an empty or non-JSON response, is logged and
            // leaves times null. The database keeps whatever it held before.
            try {
                JSONObject jsonResult = new JSONObject(results);
                // Nothing is stored unless meta.code is the string "200". Otherwise times stays
                // null, the database is left untouched and onPostExecute shows the error layout.
                if (jsonResult.getJSONObject("meta").getString("code").equals("200")) {
                    // Expected shape: response.times is an array with one inner array per day. A
                    // missing key throws JSONException and is handled by the catch below.
                    JSONArray timesArray = jsonResult.getJSONObject("response").getJSONArray("times");

                    times = new ArrayList<>();
                    // Reset on the background thread so the rows are dated by the month and year
                    // at fetch time, not when the view was created.
                    current = Calendar.getInstance();
                    PrayerTimeClass singleTimes;
                    JSONArray timesArrayInner;
                    for (int i = 0; i < timesArray.length(); i++) {
                        // Each inner array must hold at least six numbers in the order of
                        // prayerList. getLong throws on a missing or non-numeric value, which
                        // abandons the whole parse before anything is deleted.
                        timesArrayInner = timesArray.getJSONArray(i);
                        singleTimes = new PrayerTimeClass();
                        // The date key is built without zero padding as day/month/year, with the
                        // day taken from the array index plus one and the month and year from the
                        // field, set again just before this loop. It must keep the same shape as
                        // the key built in loadAllTimesOnTextView, or db.getTime will never find a
                        // row.
                        singleTimes.setDate((i + 1) + "/" + (current.get(Calendar.MONTH) + 1) + "/" + current.get(Calendar.YEAR));
                        // loadAllTimesOnTextView multiplies these by 1000 to get milliseconds, so
                        // the values are taken as seconds since the epoch.
                        singleTimes.setSubuh(timesArrayInner.getLong(0));
                        singleTimes.setSyuruk(timesArrayInner.getLong(1));
                        singleTimes.setZohor(timesArrayInner.getLong(2));
                        singleTimes.setAsar(timesArrayInner.getLong(3));
                        singleTimes.setMaghrib(timesArrayInner.getLong(4));
                        singleTimes.setIsyak(timesArrayInner.getLong(5));
                        times.add(singleTimes);
                    }

                    // Reached only after every entry has parsed, so a bad entry anywhere in the
                    // array leaves the stored month as it was. An empty array still clears the
                    // table and inserts nothing.
                    Database db = new Database(getActivity());
                    // All existing rows are deleted before the new ones are inserted.
                    db.deleteTimes();
                    // The whole list goes to addTime in one call. Row i carries the date key for
                    // day i+1, so the first entry is the first of the month.
                    db.addTime(times);
                }
            } catch (JSONException e) {
                Log.e("PrayerTimeMsiaTag", e.toString());
                times = null;
            }
            // Nothing is returned through the result. onPostExecute reads the times field set
            // here.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. Nothing here makes the dialog
            // cancellable, so it stays up until onPostExecute dismisses it.
            pd = ProgressDialog.show(getActivity(), null, "Loading Prayer Times...");
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before either branch, so the dialog never stays up over the error layout.
            pd.dismiss();
            // A fetch that stored nothing shows the error layout, whose retry button fetches
            // again. If it stored no row for today, loadAllTimesOnTextView shows it too.
            if (times == null) {
                mainLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                // Set only for this synchronous call. If today's row is still missing,
                // loadAllTimesOnTextView shows the error layout instead of starting another task,
                // which keeps a response that lacks today from fetching again and again.
                fetched = true;
                loadAllTimesOnTextView();
                fetched = false;
            }
        }

    }

    /**
     * Looks up today's row by its day/month/year key. If a row exists, it fills the six times,
     * highlights the next prayer and starts AsyncAlarm. If no row exists, it fetches from the
     * network instead, and that task calls back into this method, which then shows the error
     * layout if there is still no row.
     */
    public void loadAllTimesOnTextView() {
        // A Database is built on each call. The lookup runs on the calling thread, which is the UI
        // thread both when it comes from onCreateView and from onPostExecute.
        Database db = new Database(getActivity());
        // This local shadows the field of the same name. Both the date key and the "now" used for
        // highlighting come from this one instance.
        Calendar current = Calendar.getInstance();
        // Built without zero padding. For example, day 5 of the third month gives the prefix
        // "5/3/" followed by the year, never "05/03/". This matches the keys written in
        // doInBackground.
        String date = current.get(Calendar.DAY_OF_MONTH) + "/" + (current.get(Calendar.MONTH) + 1) + "/" + (current.get(Calendar.YEAR));
        PrayerTimeClass times = db.getTime(date);
        // A null result means no row for today. It is handled by the two else branches at the end
        // of this method.
        if (times != null) {
            // Falls back to the default place text when no place was ever saved, and is always
            // shown in upper case.
            placeName.setText(prefs.getString("place", "Alor Gajah").toUpperCase());
            String tempTime = "";
            // Each pass formats exactly one prayer, chosen by i. All six labels are filled before
            // the highlighting loop below reads their text.
            for (int i = 0; i < 6; i++) {
                if (i == 0) {
                    Calendar temp = Calendar.getInstance();
                    // The stored value is in seconds. Multiplying the long by 1000 gives
                    // milliseconds without int overflow, and the Calendar turns it into the
                    // device's default time zone.
                    temp.setTimeInMillis(times.getSubuh() * 1000);
                    Log.d("PrayerTimeMsiaTag", "temp1 time = " + temp.toString());


                    // The four cases pad the hour and the minute to two digits each. For example,
                    // 5:07 gives "05:07", 18:05 gives "18:05", 6:30 gives "06:30" and 13:45 gives
                    // "13:45".
                    if (temp.get(Calendar.HOUR_OF_DAY) < 10 && temp.get(Calendar.MINUTE) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.MINUTE) < 10) {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    } else {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    }

                    subuh.setText(tempTime);
                    Log.d("PrayerTimeMsiaTag", "asd : " + temp.get(Calendar.MINUTE));
                }

                // Syuruk and the four prayers after it repeat the same conversion and padding,
                // each reading its own getter and writing its own TextView.
                if (i == 1) {
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(times.getSyuruk() * 1000);
                    if (temp.get(Calendar.HOUR_OF_DAY) < 10 && temp.get(Calendar.MINUTE) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.MINUTE) < 10) {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    } else {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    }
                    syuruk.setText(tempTime);
                }

                if (i == 2) {
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(times.getZohor() * 1000);
                    if (temp.get(Calendar.HOUR_OF_DAY) < 10 && temp.get(Calendar.MINUTE) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.MINUTE) < 10) {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    } else {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    }
                    zohor.setText(tempTime);
                }

                if (i == 3) {
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(times.getAsar() * 1000);
                    if (temp.get(Calendar.HOUR_OF_DAY) < 10 && temp.get(Calendar.MINUTE) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.MINUTE) < 10) {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    } else {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    }
                    asar.setText(tempTime);
                }

                if (i == 4) {
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(times.getMaghrib() * 1000);
                    if (temp.get(Calendar.HOUR_OF_DAY) < 10 && temp.get(Calendar.MINUTE) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.MINUTE) < 10) {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    } else {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    }
                    maghrib.setText(tempTime);
                }

                if (i == 5) {
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(times.getIsyak() * 1000);
                    if (temp.get(Calendar.HOUR_OF_DAY) < 10 && temp.get(Calendar.MINUTE) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.MINUTE) < 10) {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":0" + temp.get(Calendar.MINUTE);
                    } else if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
                        tempTime = "0" + temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    } else {
                        tempTime = temp.get(Calendar.HOUR_OF_DAY) + ":" + temp.get(Calendar.MINUTE);
                    }
                    isyak.setText(tempTime);
                }
            }

            // Taken from the Calendar made at the start of this method, so a page left open does
            // not move its highlight until this method runs again.
            long currentInMillis = current.getTimeInMillis();

            // Highlight the next upcoming prayer; after Isyak, Isyak stays highlighted
            for (int i = 0; i < 6; i++) {
                if (i == 0 && currentInMillis < times.getSubuh() * 1000) {
                    // "#223c4a" marks the highlighted prayer and its label, and every other pair
                    // is set back to white. All twelve colours are set in each case, so a colour
                    // from an earlier call never lingers.
                    subuh.setTextColor(Color.parseColor("#223c4a"));
                    subuhLabel.setTextColor(Color.parseColor("#223c4a"));
                    syuruk.setTextColor(Color.parseColor("#ffffff"));
                    syurukLabel.setTextColor(Color.parseColor("#ffffff"));
                    zohor.setTextColor(Color.parseColor("#ffffff"));
                    zohorLabel.setTextColor(Color.parseColor("#ffffff"));
                    asar.setTextColor(Color.parseColor("#ffffff"));
                    asarLabel.setTextColor(Color.parseColor("#ffffff"));
                    maghrib.setTextColor(Color.parseColor("#ffffff"));
                    maghribLabel.setTextColor(Color.parseColor("#ffffff"));
                    isyak.setTextColor(Color.parseColor("#ffffff"));
                    isyakLabel.setTextColor(Color.parseColor("#ffffff"));
                    // The name comes from the label's own text in upper case, so it follows
                    // whatever the layout shows for that label.
                    nextPrayerName.setText(subuhLabel.getText().toString().toUpperCase());
                    // Copies the text formatted by the first loop, so the two always match. Moving
                    // this loop above the formatting would show stale or empty text.
                    nextPrayerTime.setText(subuh.getText());
                    break;
                }
                if (i == 1 && currentInMillis < times.getSyuruk() * 1000) {
                    subuh.setTextColor(Color.parseColor("#ffffff"));
                    subuhLabel.setTextColor(Color.parseColor("#ffffff"));
                    syuruk.setTextColor(Color.parseColor("#223c4a"));
                    syurukLabel.setTextColor(Color.parseColor("#223c4a"));
                    zohor.setTextColor(Color.parseColor("#ffffff"));
                    zohorLabel.setTextColor(Color.parseColor("#ffffff"));
                    asar.setTextColor(Color.parseColor("#ffffff"));
                    asarLabel.setTextColor(Color.parseColor("#ffffff"));
                    maghrib.setTextColor(Color.parseColor("#ffffff"));
                    maghribLabel.setTextColor(Color.parseColor("#ffffff"));
                    isyak.setTextColor(Color.parseColor("#ffffff"));
                    isyakLabel.setTextColor(Color.parseColor("#ffffff"));
                    nextPrayerName.setText(syurukLabel.getText().toString().toUpperCase());
                    nextPrayerTime.setText(syuruk.getText());
                    break;
                }
                if (i == 2 && currentInMillis < times.getZohor() * 1000) {
                    subuh.setTextColor(Color.parseColor("#ffffff"));
                    subuhLabel.setTextColor(Color.parseColor("#ffffff"));
                    syuruk.setTextColor(Color.parseColor("#ffffff"));
                    syurukLabel.setTextColor(Color.parseColor("#ffffff"));
                    zohor.setTextColor(Color.parseColor("#223c4a"));
                    zohorLabel.setTextColor(Color.parseColor("#223c4a"));
                    asar.setTextColor(Color.parseColor("#ffffff"));
                    asarLabel.setTextColor(Color.parseColor("#ffffff"));
                    maghrib.setTextColor(Color.parseColor("#ffffff"));
                    maghribLabel.setTextColor(Color.parseColor("#ffffff"));
                    isyak.setTextColor(Color.parseColor("#ffffff"));
                    isyakLabel.setTextColor(Color.parseColor("#ffffff"));
                    nextPrayerName.setText(zohorLabel.getText().toString().toUpperCase());
                    nextPrayerTime.setText(zohor.getText());
                    break;
                }
                if (i == 3 && currentInMillis < times.getAsar() * 1000) {
                    subuh.setTextColor(Color.parseColor("#ffffff"));
                    subuhLabel.setTextColor(Color.parseColor("#ffffff"));
                    syuruk.setTextColor(Color.parseColor("#ffffff"));
                    syurukLabel.setTextColor(Color.parseColor("#ffffff"));
                    zohor.setTextColor(Color.parseColor("#ffffff"));
                    zohorLabel.setTextColor(Color.parseColor("#ffffff"));
                    asar.setTextColor(Color.parseColor("#223c4a"));
                    asarLabel.setTextColor(Color.parseColor("#223c4a"));
                    maghrib.setTextColor(Color.parseColor("#ffffff"));
                    maghribLabel.setTextColor(Color.parseColor("#ffffff"));
                    isyak.setTextColor(Color.parseColor("#ffffff"));
                    isyakLabel.setTextColor(Color.parseColor("#ffffff"));
                    nextPrayerName.setText(asarLabel.getText().toString().toUpperCase());
                    nextPrayerTime.setText(asar.getText());
                    break;
                }
                if (i == 4 && currentInMillis < times.getMaghrib() * 1000) {
                    subuh.setTextColor(Color.parseColor("#ffffff"));
                    subuhLabel.setTextColor(Color.parseColor("#ffffff"));
                    syuruk.setTextColor(Color.parseColor("#ffffff"));
                    syurukLabel.setTextColor(Color.parseColor("#ffffff"));
                    zohor.setTextColor(Color.parseColor("#ffffff"));
                    zohorLabel.setTextColor(Color.parseColor("#ffffff"));
                    asar.setTextColor(Color.parseColor("#ffffff"));
                    asarLabel.setTextColor(Color.parseColor("#ffffff"));
                    maghrib.setTextColor(Color.parseColor("#223c4a"));
                    maghribLabel.setTextColor(Color.parseColor("#223c4a"));
                    isyak.setTextColor(Color.parseColor("#ffffff"));
                    isyakLabel.setTextColor(Color.parseColor("#ffffff"));
                    nextPrayerName.setText(maghribLabel.getText().toString().toUpperCase());
                    nextPrayerTime.setText(maghrib.getText());
                    break;
                }
                // Index 5 always ends the loop. Both branches highlight Isyak, so every case up to
                // midnight shows a next prayer.
                if (i == 5) {
                    if (currentInMillis < times.getIsyak() * 1000) {
                        subuh.setTextColor(Color.parseColor("#ffffff"));
                        subuhLabel.setTextColor(Color.parseColor("#ffffff"));
                        syuruk.setTextColor(Color.parseColor("#ffffff"));
                        syurukLabel.setTextColor(Color.parseColor("#ffffff"));
                        zohor.setTextColor(Color.parseColor("#ffffff"));
                        zohorLabel.setTextColor(Color.parseColor("#ffffff"));
                        asar.setTextColor(Color.parseColor("#ffffff"));
                        asarLabel.setTextColor(Color.parseColor("#ffffff"));
                        maghrib.setTextColor(Color.parseColor("#ffffff"));
                        maghribLabel.setTextColor(Color.parseColor("#ffffff"));
                        isyak.setTextColor(Color.parseColor("#223c4a"));
                        isyakLabel.setTextColor(Color.parseColor("#223c4a"));
                        nextPrayerName.setText(isyakLabel.getText().toString().toUpperCase());
                        nextPrayerTime.setText(isyak.getText());
                        break;
                    } else {
                        subuh.setTextColor(Color.parseColor("#ffffff"));
                        subuhLabel.setTextColor(Color.parseColor("#ffffff"));
                        syuruk.setTextColor(Color.parseColor("#ffffff"));
                        syurukLabel.setTextColor(Color.parseColor("#ffffff"));
                        zohor.setTextColor(Color.parseColor("#ffffff"));
                        zohorLabel.setTextColor(Color.parseColor("#ffffff"));
                        asar.setTextColor(Color.parseColor("#ffffff"));
                        asarLabel.setTextColor(Color.parseColor("#ffffff"));
                        maghrib.setTextColor(Color.parseColor("#ffffff"));
                        maghribLabel.setTextColor(Color.parseColor("#ffffff"));
                        isyak.setTextColor(Color.parseColor("#223c4a"));
                        isyakLabel.setTextColor(Color.parseColor("#223c4a"));
                        nextPrayerName.setText(isyakLabel.getText().toString().toUpperCase());
                        nextPrayerTime.setText(isyak.getText());
                        break;
                    }
                }
            }

            (new MainActivity()).new AsyncAlarm().execute(getActivity());

        } else if (fetched) {
            mainLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            // Reached when no row for today exists and the call did not come from a fetch. The
            // task's onPostExecute calls back here with fetched set, so each call causes at most
            // one extra fetch.
            new GetPrayerTime().execute();
        }
    }

    /**
     * Starts the place list for a result. The request code must match the one checked in
     * onActivityResult.
     */
    public class PlaceOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), PlaceListClass.class);
            startActivityForResult(i, 888);
        }
    }

    /**
     * The connection is checked before the request code, so while offline any result shows the
     * error layout, whether the picker was cancelled or the request was some other one. Nothing is
     * saved in that case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ConnectionDetector cd = new ConnectionDetector(getActivity());
        if (cd.isConnectingToInternet()) {
            if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the returned Intent must carry extras with "code" and "place". A
                // missing extras bundle would throw here.
                editor.putString("code", data.getExtras().getString("code"));
                editor.putString("place", data.getExtras().getString("place"));
                // Committed before the task starts, so doInBackground reads the new code and
                // loadAllTimesOnTextView shows the new place name.
                editor.commit();
                new GetPrayerTime().execute();
            }
        } else {
            mainLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the error layout's button. While offline a tap does nothing and the error layout
     * stays.
     */
    public class RetryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            cd = new ConnectionDetector(getActivity());
            if (cd.isConnectingToInternet()) {
                // The layouts are swapped right after the task starts. If the fetch then fails,
                // onPostExecute shows the error layout again.
                new GetPrayerTime().execute();
                mainLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API 14 the alarm dialog lists one row per prayer with a CheckBox bound to that
     * prayer's boolean preference. It behaves like CustomMenuAdapter, except for the widget and
     * the text colour.
     */
    public class CustomMenuAdapterFroyo extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at six so positions 0 to 5 stay in bounds for prayerList and for the switch on
            // position.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            // The item is the boxed position itself, since each row's data lives in prefs and not
            // in a list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when the ListView has no view to recycle. A recycled row gets
            // its name, tag, checked state and listener set again below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.alarm_menu_item_froyo, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.alarm_menu_item_name);
            final CheckBox myCheckBox = (CheckBox) convertView.findViewById(R.id.alarm_menu_item_checkbox);

            tv.setText(prayerList[position]);
            // Set by hand on this older layout so the name shows in white.
            tv.setTextColor(Color.WHITE);

            // The tag is set before setChecked. If a recycled row's old listener fires during
            // setChecked, it reads this new position from the tag and writes back the value just
            // loaded, so no other prayer's setting changes.
            myCheckBox.setTag(position);
            switch (position) {
                case 0:
                    // A prayer with no stored key counts as enabled, and true is written at once,
                    // so the first time a row is drawn it also seeds the preference.
                    if (prefs.contains("subuh")) {
                        if (prefs.getBoolean("subuh", false)) {
                            myCheckBox.setChecked(true);
                        } else {
                            myCheckBox.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("subuh", true);
                        editor.commit();
                        myCheckBox.setChecked(true);
                    }
                    break;

                case 1:
                    if (prefs.contains("syuruk")) {
                        if (prefs.getBoolean("syuruk", false)) {
                            myCheckBox.setChecked(true);
                        } else {
                            myCheckBox.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("syuruk", true);
                        editor.commit();
                        myCheckBox.setChecked(true);
                    }
                    break;

                case 2:
                    if (prefs.contains("zohor")) {
                        if (prefs.getBoolean("zohor", false)) {
                            myCheckBox.setChecked(true);
                        } else {
                            myCheckBox.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("zohor", true);
                        editor.commit();
                        myCheckBox.setChecked(true);
                    }
                    break;

                case 3:
                    if (prefs.contains("asar")) {
                        if (prefs.getBoolean("asar", false)) {
                            myCheckBox.setChecked(true);
                        } else {
                            myCheckBox.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("asar", true);
                        editor.commit();
                        myCheckBox.setChecked(true);
                    }
                    break;

                case 4:
                    if (prefs.contains("maghrib")) {
                        if (prefs.getBoolean("maghrib", false)) {
                            myCheckBox.setChecked(true);
                        } else {
                            myCheckBox.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("maghrib", true);
                        editor.commit();
                        myCheckBox.setChecked(true);
                    }
                    break;

                case 5:
                    if (prefs.contains("isyak")) {
                        if (prefs.getBoolean("isyak", false)) {
                            myCheckBox.setChecked(true);
                        } else {
                            myCheckBox.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("isyak", true);
                        editor.commit();
                        myCheckBox.setChecked(true);
                    }
                    break;
            }

            // A new listener replaces any earlier one on the recycled view. It finds the prayer
            // through the tag and not through a captured position.
            myCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag holds the boxed int set above, so its string form always parses back
                    // to 0 through 5.
                    int position = Integer.valueOf(buttonView.getTag().toString());
                    // Each change is committed at once, so closing the dialog, or the app, keeps
                    // every toggle already made.
                    if (isChecked) {
                        switch (position) {
                            case 0:
                                editor.putBoolean("subuh", true);
                                editor.commit();
                                break;
                            case 1:
                                editor.putBoolean("syuruk", true);
                                editor.commit();
                                break;
                            case 2:
                                editor.putBoolean("zohor", true);
                                editor.commit();
                                break;
                            case 3:
                                editor.putBoolean("asar", true);
                                editor.commit();
                                break;
                            case 4:
                                editor.putBoolean("maghrib", true);
                                editor.commit();
                                break;
                            case 5:
                                editor.putBoolean("isyak", true);
                                editor.commit();
                                break;
                        }
                    } else {
                        switch (position) {
                            case 0:
                                editor.putBoolean("subuh", false);
                                editor.commit();
                                break;
                            case 1:
                                editor.putBoolean("syuruk", false);
                                editor.commit();
                                break;
                            case 2:
                                editor.putBoolean("zohor", false);
                                editor.commit();
                                break;
                            case 3:
                                editor.putBoolean("asar", false);
                                editor.commit();
                                break;
                            case 4:
                                editor.putBoolean("maghrib", false);
                                editor.commit();
                                break;
                            case 5:
                                editor.putBoolean("isyak", false);
                                editor.commit();
                                break;
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * From API 14 the alarm dialog uses this adapter: one row per prayer with a Switch bound to
     * the same boolean preferences that CustomMenuAdapterFroyo uses.
     */
    public class CustomMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.alarm_menu_item, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.alarm_menu_item_name);
            final Switch mySwitch = (Switch) convertView.findViewById(R.id.alarm_menu_item_switch);

            tv.setText(prayerList[position]);
            // Clears the Switch's own text, so only the TextView names the prayer.
            mySwitch.setText("");

            // As in the older adapter, the tag goes on before setChecked so that a stale listener
            // writes back only the value being loaded for this row.
            mySwitch.setTag(position);
            switch (position) {
                case 0:
                    // A missing key is treated as enabled and saved as true, the same default the
                    // CheckBox rows use.
                    if (prefs.contains("subuh")) {
                        if (prefs.getBoolean("subuh", false)) {
                            mySwitch.setChecked(true);
                        } else {
                            mySwitch.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("subuh", true);
                        editor.commit();
                        mySwitch.setChecked(true);
                    }
                    break;
                case 1:
                    if (prefs.contains("syuruk")) {
                        if (prefs.getBoolean("syuruk", false)) {
                            mySwitch.setChecked(true);
                        } else {
                            mySwitch.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("syuruk", true);
                        editor.commit();
                        mySwitch.setChecked(true);
                    }
                    break;
                case 2:
                    if (prefs.contains("zohor")) {
                        if (prefs.getBoolean("zohor", false)) {
                            mySwitch.setChecked(true);
                        } else {
                            mySwitch.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("zohor", true);
                        editor.commit();
                        mySwitch.setChecked(true);
                    }
                    break;
                case 3:
                    if (prefs.contains("asar")) {
                        if (prefs.getBoolean("asar", false)) {
                            mySwitch.setChecked(true);
                        } else {
                            mySwitch.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("asar", true);
                        editor.commit();
                        mySwitch.setChecked(true);
                    }
                    break;
                case 4:
                    if (prefs.contains("maghrib")) {
                        if (prefs.getBoolean("maghrib", false)) {
                            mySwitch.setChecked(true);
                        } else {
                            mySwitch.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("maghrib", true);
                        editor.commit();
                        mySwitch.setChecked(true);
                    }
                    break;
                case 5:
                    if (prefs.contains("isyak")) {
                        if (prefs.getBoolean("isyak", false)) {
                            mySwitch.setChecked(true);
                        } else {
                            mySwitch.setChecked(false);
                        }
                    } else {
                        editor.putBoolean("isyak", true);
                        editor.commit();
                        mySwitch.setChecked(true);
                    }
                    break;
            }

            // Replaces any listener left from an earlier position on a recycled row. The key
            // written depends only on the tag read at the moment of the change.
            mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag was set from position, so it is always a number from 0 to 5 and
                    // picks one of the six keys below.
                    int position = Integer.valueOf(buttonView.getTag().toString());
                    if (isChecked) {
                        switch (position) {
                            case 0:
                                editor.putBoolean("subuh", true);
                                editor.commit();
                                break;
                            case 1:
                                editor.putBoolean("syuruk", true);
                                editor.commit();
                                break;
                            case 2:
                                editor.putBoolean("zohor", true);
                                editor.commit();
                                break;
                            case 3:
                                editor.putBoolean("asar", true);
                                editor.commit();
                                break;
                            case 4:
                                editor.putBoolean("maghrib", true);
                                editor.commit();
                                break;
                            case 5:
                                editor.putBoolean("isyak", true);
                                editor.commit();
                                break;
                        }
                    } else {
                        switch (position) {
                            case 0:
                                editor.putBoolean("subuh", false);
                                editor.commit();
                                break;
                            case 1:
                                editor.putBoolean("syuruk", false);
                                editor.commit();
                                break;
                            case 2:
                                editor.putBoolean("zohor", false);
                                editor.commit();
                                break;
                            case 3:
                                editor.putBoolean("asar", false);
                                editor.commit();
                                break;
                            case 4:
                                editor.putBoolean("maghrib", false);
                                editor.commit();
                                break;
                            case 5:
                                editor.putBoolean("isyak", false);
                                editor.commit();
                                break;
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Inflates R.menu.main into the menu passed in by the host, then lets the superclass add its
     * own items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
