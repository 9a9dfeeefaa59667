package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps the "stations" table of the carrier's stations; open() must be called before use, and
 * bulk loads go between startInsert() and endInsert().
 */
public class StationsDbAdapter {

	// Database fields
	public static final String TABLE_NAME = "stations";

	public static final String KEY_CARRIER_NAME = "CarrierName";
	public static final String KEY_STATION_ID = "StationId";
	public static final String KEY_STATION_NAME = "StationName";
	public static final String KEY_LATITUDE = "Latitude";
	public static final String KEY_LONGITUDE = "Longitude";
	public static final String KEY_ID = "_id";

	private static final String[] COLUMNS = {KEY_ID, KEY_CARRIER_NAME, KEY_STATION_ID, KEY_STATION_NAME, KEY_LATITUDE, KEY_LONGITUDE};

	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CARRIER_NAME + " TEXT NOT NULL, " + KEY_STATION_ID + " TEXT NOT NULL, " + KEY_STATION_NAME + " TEXT NOT NULL, " + KEY_LATITUDE + " REAL NOT NULL, " + KEY_LONGITUDE + " REAL NOT NULL);";

	// Context of application who uses us
	private final Context mContext;

	private SQLiteDatabase mDB;
	private NctdDbOpenHelper mOpenHelper;

	public StationsDbAdapter(Context context) {
		this.mContext = context;
	}

	public void open() {
		mOpenHelper = new NctdDbOpenHelper(mContext);
		mDB = mOpenHelper.getWritableDatabase();
	}

	public void close() {
		mOpenHelper.close();
	}

	/**
	 * Rows whose name matches exactly; an empty cursor, never null, when the station is gone.
	 */
	public Cursor getStation(String stationName) {
		return mDB.query(TABLE_NAME, COLUMNS, KEY_STATION_NAME + " = ?", new String[] {stationName}, null, null, null);
	}

	public int getStationsCount() {
		return (int) DatabaseUtils.queryNumEntries(mDB, TABLE_NAME);
	}

	public Cursor getAllStations() {
		return mDB.query(TABLE_NAME, COLUMNS, null, null, null, null, KEY_STATION_NAME + " ASC");
	}

	/**
	 * Stations whose name contains the text, ignoring case; an empty text matches them all.
	 */
	public Cursor getStationsByPartialName(String partialName) {
		return mDB.query(TABLE_NAME, COLUMNS, KEY_STATION_NAME + " LIKE ?", new String[] {"%" + partialName + "%"}, null, null, KEY_STATION_NAME + " ASC");
	}

	/**
	 * The name of the station with the given stationid, or "" when there is none.
	 */
	public String getStationNameById(String stationId) {
		String name = "";
		if (stationId != null) {
			Cursor cursor = mDB.query(TABLE_NAME, new String[] {KEY_STATION_NAME}, KEY_STATION_ID + " = ?", new String[] {stationId}, null, null, null);
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}

	public void truncateStations() {
		mDB.delete(TABLE_NAME, null, null);
		// Start the AUTOINCREMENT ids at 1 again.
		mDB.delete("sqlite_sequence", "name = ?", new String[] {TABLE_NAME});
	}

	public void startInsert() {
		mDB.beginTransaction();
	}

	public void insertStationBulk(String carrierName, String stationId, String stationName, float latitude, float longitude) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CARRIER_NAME, carrierName);
		initialValues.put(KEY_STATION_ID, stationId);
		initialValues.put(KEY_STATION_NAME, stationName);
		initialValues.put(KEY_LATITUDE, latitude);
		initialValues.put(KEY_LONGITUDE, longitude);
		mDB.insert(TABLE_NAME, null, initialValues);
	}

	/**
	 * Commits the rows inserted since startInsert(). It is called from a finally block, so it
	 * does nothing when no transaction was started.
	 */
	public void endInsert() {
		if (mDB.inTransaction()) {
			mDB.setTransactionSuccessful();
			mDB.endTransaction();
		}
	}
}
