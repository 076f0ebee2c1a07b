/*
 * Shows nearby venues from a web search, nearest first, on the third page of the main pager.
 * onCreateView reads the last known location from the passive provider, falling back to the
 * network provider. It starts GetNearestMosque only when there is a connection and a location was
 * found; otherwise an error layout with a retry button takes the list's place. GetNearestMosque
 * queries the service on a background thread and parses the JSON into MosqueItems sorted by
 * distance. Back on the UI thread it binds them through CustomMosque, and tapping a row opens a
 * map at that venue's coordinates.
 */
package veldedor.app.msiaprayertimes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MosqueFragment extends Fragment {

	private ConnectionDetector cd;
	private View rootView;
	private TextView mosqueText,errorText;
	private String latitude,longitude;
	private ListView lv;
	private RelativeLayout errorLayout;
	private Button errorButton;
	/**
	 * Set to false once no location could be found, which blocks both the first search and every
	 * retry.
	 */
	private boolean canRun=true;
	private LocationListener locationListener=null; 
	private LocationManager locationManager=null;
	private Location location=null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.mosque_fragment,container, false);
		
		cd=new ConnectionDetector(getActivity());
		
		errorText=(TextView)rootView.findViewById(R.id.error_text_mosque);
		errorLayout=(RelativeLayout)rootView.findViewById(R.id.error_layout_mosque);
		errorButton=(Button)rootView.findViewById(R.id.error_button_mosque);
		lv=(ListView)rootView.findViewById(R.id.mosque_lv);
		
		
		locationManager=(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		try{
			// getLastKnownLocation returns null when the provider has no cached fix, so the
			// getLongitude call throws. That exception is what triggers the fallback to the
			// network provider.
			location=locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			longitude=String.valueOf(location.getLongitude());
			latitude=String.valueOf(location.getLatitude());
		}catch(NullPointerException e){
			try{
				location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				longitude=String.valueOf(location.getLongitude());
				latitude=String.valueOf(location.getLatitude());
			}catch(NullPointerException e2){
				Toast.makeText(getActivity(), "GPS Location cannot be determined!", Toast.LENGTH_SHORT).show();
				lv.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
				canRun=false;
			}
		}
		
		// If both providers failed, these log "null" for both coordinates.
		Log.d("PrayerTimeMsiaTag","Longitude = "+longitude);
		Log.d("PrayerTimeMsiaTag","Latitude = "+latitude);
		
		Typeface textTypeface=Typeface.createFromAsset(getActivity().getAssets(), "fonts/KasseFLF.ttf");
		errorText.setTypeface(textTypeface);
		
		// A missing connection and a missing location both lead to the same state: the list hidden
		// and the error layout shown.
		if(cd.isConnectingToInternet() && canRun){
			new GetNearestMosque().execute();
		}else{
			lv.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
		
		errorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry re-runs the search with the coordinates read in onCreateView; they are not
				// read again here, so without them nothing is searched.
				if(cd.isConnectingToInternet() && canRun){
					new GetNearestMosque().execute();
					// The list is shown straight away, before any result arrives. onPostExecute
					// hides it again if parsing yields no list.
					lv.setVisibility(View.VISIBLE);
					errorLayout.setVisibility(View.GONE);
				}
			}
		});
		
		return rootView;
	}
	
	public class GetNearestMosque extends AsyncTask<Void,Void,Void>{
		
		private ProgressDialog pd;
		private String result;
		/**
		 * Stays null unless the response's meta code is 200, and onPostExecute uses that null to
		 * choose the error layout.
		 */
		private ArrayList<MosqueItems> mosqueInfo;
		private String date;
		@Override
		protected Void doInBackground(Void... params) {
			Calendar today=Calendar.getInstance();
			// Builds the date as year, month, day with two-digit padding. Calendar.MONTH counts
			// from 0, hence the +1: month index 2 becomes 3 and then "03", while day 15 stays
			// "15".
			date=String.valueOf(today.get(Calendar.YEAR));
			if((today.get(Calendar.MONTH)+1)<=9){
				date=date+"0"+String.valueOf((today.get(Calendar.MONTH)+1));
			}else{
				date=date+String.valueOf((today.get(Calendar.MONTH)+1));
			}
			if(today.get(Calendar.DAY_OF_MONTH)<=9){
				date=date+"0"+String.valueOf(today.get(Calendar.DAY_OF_MONTH));
			}else{
				date=date+String.valueOf(today.get(Calendar.DAY_OF_MONTH));
			}
			Log.d("PrayerTimeMsiaTag","Date passed into foursquare = "+date);
			// The coordinates go in as a single latitude,longitude pair, and the built date is
			// passed as the v parameter.
			String finalUrl="https://api.foursquare.com/v2/venues/search?ll="+latitude+","+longitude+"&categoryId=4bf58dd8d48988d138941735&client_secret=YOUR_CLIENT_SECRET&client_id=YOUR_CLIENT_ID&intent=checkin&v="+date;
			// This blocking network call is acceptable here only because doInBackground runs off
			// the UI thread.
			result=Internet.queryOnly(finalUrl);
			
			try {
				JSONObject jsonResult=new JSONObject(result);
				JSONObject meta=jsonResult.getJSONObject("meta");
				// Only meta code 200 builds a list. Any other code leaves mosqueInfo null, and
				// onPostExecute then hides the list and shows the error layout.
				if(meta.getInt("code")==200){
					
					JSONObject response=jsonResult.getJSONObject("response");
					JSONArray venues=response.getJSONArray("venues");
					mosqueInfo=new ArrayList<MosqueItems>();
					
					for(int i=0;i<venues.length();i++){
						//For every mosque in the venues
						JSONObject singleMosqueJSON=venues.getJSONObject(i);
						MosqueItems singleMosque=new MosqueItems();
						
						singleMosque.setName(singleMosqueJSON.getString("name"));
						
						JSONObject location=singleMosqueJSON.getJSONObject("location");
						// A venue may lack address or city; optString gives "" for a missing one.
						String tempAddress=location.optString("address")+", "+location.optString("city");
						singleMosque.setAddress(tempAddress);
						// Converts whole metres to kilometres. The cast to double comes before the
						// division, so 1250 becomes 1.25 rather than the 1 that integer division
						// would give.
						double distance=(double)location.getInt("distance")/1000;
						singleMosque.setDistance(distance);
						singleMosque.setMosqueLatitude(location.getDouble("lat"));
						singleMosque.setMosqueLongitude(location.getDouble("lng"));
						
						mosqueInfo.add(singleMosque);
					}
					
					// Sorts ascending by distance, so the nearest venue comes first in the list.
					Collections.sort(mosqueInfo, new Comparator<MosqueItems>() {

						@Override
						public int compare(MosqueItems s1, MosqueItems s2) {
							return Double.compare(s1.getDistance(), s2.getDistance());
						}
					});
				}
			} catch (JSONException e) {
				// A missing required field (name, location, distance, lat or lng) ends parsing
				// here. If that happens partway through the loop, mosqueInfo keeps the venues read
				// so far, unsorted, and they are still shown.
				Log.e("PrayerTimeMsiaTag", e.toString());
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown on the UI thread before the background work starts and is
			// dismissed at the end of onPostExecute.
			pd=ProgressDialog.show(getActivity(), null, "Loading...");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(mosqueInfo==null){
				lv.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}else{
				CustomMosque adapter=new CustomMosque(mosqueInfo);
				lv.setAdapter(adapter);
			}
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Locale.ENGLISH keeps a dot as the decimal separator whatever the device
					// locale. %f prints six decimals, so a latitude of 3.1 appears as "3.100000"
					// both in the geo point and in the query.
					String uri=String.format(Locale.ENGLISH,"geo:%f,%f?q=%f,%f",mosqueInfo.get(position).getMosqueLatitude(),mosqueInfo.get(position).getMosqueLongitude(),mosqueInfo.get(position).getMosqueLatitude(),mosqueInfo.get(position).getMosqueLongitude());
					Intent i=new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
					getActivity().startActivity(i);
				}
			});
			pd.dismiss();
		}
	}
	
	/**
	 * Wraps the list it is given without copying it, and its row count is that list's size.
	 */
	public class CustomMosque extends BaseAdapter{
		
		private ArrayList<MosqueItems> mosqueInfo;
		
		public CustomMosque(ArrayList<MosqueItems> info) {
			mosqueInfo=info;
		}

		@Override
		public int getCount() {
			return mosqueInfo.size();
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
			// A recycled row view is reused as is; a new one is inflated only when none is
			// supplied.
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.mosque_items, parent, false);
			}
			
			TextView mosqueName=(TextView) convertView.findViewById(R.id.mosque_item_name);
			TextView mosqueAddress=(TextView) convertView.findViewById(R.id.mosque_item_address);
			TextView mosqueDistance=(TextView) convertView.findViewById(R.id.mosque_item_distance);
			
			mosqueName.setText(mosqueInfo.get(position).getName());
			mosqueAddress.setText(mosqueInfo.get(position).getAddress());
			// Uses Double's default text, so 1.25 shows as "1.25 KM" and 2.0 shows as "2.0 KM".
			mosqueDistance.setText(String.valueOf(mosqueInfo.get(position).getDistance())+" KM");
			
			return convertView;
		}
		
	}

}
