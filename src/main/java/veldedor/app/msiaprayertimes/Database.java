/*
 * Stores prayer times and place codes in SQLite. onCreate builds a times table and a places table
 * and loads the places from the asset. addTime and deleteTimes write the times, while getTime,
 * getAll and getCode read them. Every public method opens the database itself and closes it before
 * returning, so calls need no setup and share no open handle.
 */
package veldedor.app.msiaprayertimes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Keeps the fetched month of times, one row per "d/m/yyyy" date, and the place names with their
 * codes. The places table is filled from assets/places.txt ("code,name" lines) when the database
 * is created.
 */
public class Database extends SQLiteOpenHelper {
	
	/**
	 * The column order fixes the cursor indexes that readTimes uses: 0 is the date, and 1 to 6 are
	 * the six times.
	 */
	private static final String[] TIME_COLUMNS = {"date", "subuh", "syuruk", "zohor", "asar", "maghrib", "isyak"};
	private Context context;
	
	public Database(Context context) {
		// Version 1; SQLiteOpenHelper calls onCreate only when this database file does not exist
		// yet.
		super(context, "PrayerTimeMsia.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE times (date TEXT, subuh INTEGER, syuruk INTEGER, zohor INTEGER, asar INTEGER, maghrib INTEGER, isyak INTEGER)");
		db.execSQL("CREATE TABLE places (name TEXT, code TEXT)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("places.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// A limit of 2 splits at the first comma only, so a name that contains commas
				// stays whole; every line needs at least one comma, because parts[1] is read.
				String[] parts = line.split(",", 2);
				ContentValues values = new ContentValues();
				values.put("code", parts[0]);
				values.put("name", parts[1]);
				db.insert("places", null, values);
			}
			reader.close();
		} catch (IOException e) {
			// Rethrown unchecked because onCreate cannot declare IOException; opening the database
			// then fails instead of returning.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Appends rows without removing any, so storing a date twice leaves two rows, and getTime
	 * returns whichever one the query yields first; deleteTimes is what clears older rows.
	 */
	public void addTime(ArrayList<PrayerTimeClass> times) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction for the whole list; endTransaction commits because
		// setTransactionSuccessful ran after the last insert.
		db.beginTransaction();
		for (PrayerTimeClass time : times) {
			ContentValues values = new ContentValues();
			values.put("date", time.getDate());
			values.put("subuh", time.getSubuh());
			values.put("syuruk", time.getSyuruk());
			values.put("zohor", time.getZohor());
			values.put("asar", time.getAsar());
			values.put("maghrib", time.getMaghrib());
			values.put("isyak", time.getIsyak());
			db.insert("times", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	public void deleteTimes() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("times", null, null);
		db.close();
	}
	
	/** Today's row, or null when none is stored for that date. */
	public PrayerTimeClass getTime(String date) {
		// An exact text match, so the caller must format the date exactly as the stored text.
		ArrayList<PrayerTimeClass> times = readTimes("date = ?", new String[] {date});
		return times.isEmpty() ? null : times.get(0);
	}
	
	public ArrayList<PrayerTimeClass> getAll() {
		return readTimes(null, null);
	}
	
	/** The code of a place name as PlaceListClass shows it, or null for an unknown name. */
	public String getCode(String place) {
		SQLiteDatabase db = getReadableDatabase();
		// Exact match on the name column; when no row matches, the result is null.
		Cursor c = db.query("places", new String[] {"code"}, "name = ?", new String[] {place}, null, null, null);
		String code = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return code;
	}
	
	private ArrayList<PrayerTimeClass> readTimes(String selection, String[] args) {
		SQLiteDatabase db = getReadableDatabase();
		// A null selection with null arguments returns every row, which getAll relies on; no order
		// is requested, so rows come back in whatever order SQLite gives.
		Cursor c = db.query("times", TIME_COLUMNS, selection, args, null, null, null);
		ArrayList<PrayerTimeClass> times = new ArrayList<PrayerTimeClass>();
		while (c.moveToNext()) {
			PrayerTimeClass time = new PrayerTimeClass();
			time.setDate(c.getString(0));
			time.setSubuh(c.getLong(1));
			time.setSyuruk(c.getLong(2));
			time.setZohor(c.getLong(3));
			time.setAsar(c.getLong(4));
			time.setMaghrib(c.getLong(5));
			time.setIsyak(c.getLong(6));
			times.add(time);
		}
		c.close();
		db.close();
		return times;
	}
}
