/*
 * Shows an alphabetically sorted, searchable list of place names and returns the chosen one to the
 * activity that started it. Each keystroke in the search box is passed to the adapter's filter,
 * which narrows the list the user sees. Tapping an entry looks up that name through Database and
 * sends back both its code and the name with RESULT_OK, then closes. Pressing back instead returns
 * RESULT_CANCELED with no extras, so the caller must check the result code before reading "code"
 * or "place".
 */
package veldedor.app.msiaprayertimes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

public class PlaceListClass extends Activity  {
	private ListView lv;
	private EditText et;
	private ArrayAdapter<String> aa;
	
	/**
	 * Names are listed unsorted here and sorted in onCreate. The display text is also the key
	 * passed to Database.getCode, so each entry must match the name stored there.
	 */
	private String[] places = 
		{ 
				"Batu Pahat",	 "Gemas",	 "Johor Bahru",	 "Kluang",	 "Kota Tinggi",	 "Mersing",	 "Muar",
				"Pemanggil",	 "Pontian",	 "Pulau Aur",	 "Segamat",	 "Baling",	 "Bandar Baharu",
				"Kota Setar",	 "Kuala Muda",	 "Kubang Pasu",	 "Kulim",	 "Langkawi",	 "Padang Terap",
				"Pendang",	 "Pokok Sena",	 "Puncak Gunung Jerai",	 "Sik",	 "Yan",	 "Bachok",
				"Bertam",	 "Jeli",	 "Kota Bharu",	 "Kuala Krai",	 "Machang",	 "Mukim Chiku",
				"Mukim Galas",	 "Pasir Mas",	 "Pasir Puteh",	 "Tanah Merah",	 "Tumpat",	 "Alor Gajah",
				"Bandar Melaka",	 "Jasin",	 "Masjid Tanah",	 "Merlimau",	 "Nyalas",	 "Jelebu",
				"Jempol",	 "Kuala Pilah",	 "Port Dickson",	 "Rembau",	 "Seremban",	 "Tampin",	 "Bentong",
				"Bera",	 "Bukit Fraser",	 "Cameron Highland",	 "Chenor",	 "Genting Highlands",
				"Jerantut",	 "Kuala Lipis",	 "Kuantan",	 "Maran",	 "Muadzam Shah",	 "Pekan",	 "Pulau Tioman",
				"Raub",	 "Rompin",	 "Temerloh",	 "Bagan Datoh",	 "Bagan Serai",	 "Batu Gajah",	 "Belum",
				"Beruas",	 "Bukit Larut",	 "Grik",	 "Ipoh",	 "Kampar",	 "Kampung Gajah",	 "Kuala Kangsar",
				"Lenggong",	 "Lumut",	 "Parit",	 "Parit Buntar",	 "Pengkalan Hulu",	 "Pulau Pangkor",
				"Selama",	 "Setiawan",	 "Slim River",	 "Sri Iskandar",	 "Sungai Siput",	 "Taiping",
				"Tanjung Malim",	 "Tapah",	 "Teluk Intan",	 "Temengor",	 "Arau",	 "Kangar",
				"Padang Besar",	 "Pulau Pinang",	 "Balong",	 "Bandar Bukit Garam",	 "Beaufort",	 "Beluran",
				"Gunung Kinabalu",	 "Kalabakan",	 "Keningau",	 "Kota Belud",	 "Kota Kinabalu",	 "Kota Marudu",
				"Kuala Penyu",	 "Kuamut",	 "Kudat",	 "Kunak",	 "Lahat Datu",	 "Long Pa Sia",
				"Membakut",	 "Merotai",	 "Nabawan",	 "Papar",	 "Penampang",	 "Pensiangan",
				"Pinangah",	 "Pitas",	 "Pulau Banggi",	 "Ranau",	 "Sahabat",	 "Sandakan",
				"Semawang",	 "Semporna",	 "Silabukan",	 "Sipitang",	 "Tambisan",	 "Tambunan",
				"Tawau",	 "Telupit",	 "Temanggong",	 "Tenom",	 "Terusan",	 "Tuaran",	 "Tungku",
				"Weston",	 "Bau",	 "Bekenu",	 "Belaga",	 "Belawai",	 "Belingan",	 "Betong",
				"Bintulu",	 "Bitangor",	 "Dalat",	 "Daro",	 "Debak",	 "Engkelili",	 "Igan",	 "Julau",
				"Kabong",	 "Kanowit",	 "Kapit",	 "Kuching",	 "Lawas",	 "Limbang",	 "Lingga",
				"Lundu",	 "Marudi",	 "Matu",	 "Meludam",	 "Miri",	 "Niah",	 "Oya",	 "Pusa",
				"Rajang",	 "Roban",	 "Samarahan",	 "Saratok",	 "Sarikei",	 "Sebauh",	 "Sebuyau",
				"Sematan",	 "Serian",	 "Sibu",	 "Sibuti",	 "Simunjan",	 "Song",	 "Spaoh",
				"Sri Aman",	 "Sundar",	 "Tatau",	 "Terusan",	 "Gombak",	 "Hulu Langat",
				"Hulu Selangor",	 "Klang",	 "Kuala Langat",	 "Kuala Selangor",	 "Petaling",	 "Rawang",
				"Sabak Bernam",	 "Sepang",	 "Shah Alam",	 "Besut",	 "Hulu Terrenganu",
				"Kemaman Dungun",	 "Kuala Terengganu",	 "Marang",	 "Setiu",	 "Kuala Lumpur",	 "Labuan",
				"Putrajaya" 
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.place_list);
		// Sorting before the adapter is built means the list is alphabetical from its first draw.
		Arrays.sort(places);
		lv = (ListView) findViewById(R.id.place_list_lv);
		et = (EditText) findViewById(R.id.place_list_search_box);
		aa = new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, places);
		lv.setAdapter(aa);
		et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When user changed the Text
                PlaceListClass.this.aa.getFilter().filter(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Database db = new Database(PlaceListClass.this);	
				// Reading the name from the adapter rather than places[position] matters because,
				// after filtering, position indexes the filtered list. With "kota" typed, position
				// 0 is the first matching "Kota ..." entry, not places[0].
				String code = db.getCode(aa.getItem(position));
				Intent result = new Intent();
				result.putExtra("code", code);
				result.putExtra("place", aa.getItem(position));
				setResult(RESULT_OK, result);
				finish(); // manual close activity
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		// The result is set before super.onBackPressed(), because that call finishes the activity
		// and a result set afterwards would not reach the caller.
		setResult(RESULT_CANCELED, result);
		super.onBackPressed();
	}
}
