/*
 * Keeps favorite trips in a favorites SQLite table, one row per departure stop, arrival stop, both
 * carriers, a time of day and an arriving flag. open must run before any other method, since it
 * builds the helper and the writable database that every query and write uses; close releases them
 * through that helper. addFavorite stores the time as the hour followed by its minutes.
 * favoriteExists casts that text to an integer and looks for it in a one-hour window around a
 * given Calendar, so the two methods must keep the same time format.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivivio.R;

import java.util.Calendar;

public class FavoriteSchedulesDbAdapter {

	// Database fields
	public static final String TABLE_NAME = "favorites";

	public static final String KEY_DEPART = "depart";
	public static final String KEY_ARRIVE = "arrive";
	public static final String KEY_DEPART_CARRIER = "depart_carrier";
	public static final String KEY_ARRIVE_CARRIER = "arrive_carrier";
	public static final String KEY_TIME = "time";
	public static final String KEY_ARRIVING = "arriving";
	public static final String KEY_ID = "_id";

	private static final String[] COLUMNS = { KEY_ID, KEY_DEPART, KEY_ARRIVE, KEY_DEPART_CARRIER, KEY_ARRIVE_CARRIER, KEY_TIME, KEY_ARRIVING };

	/**
	 * Rows are unique on stops, time and arriving flag but not on carriers. addFavorite inserts
	 * with replace, whose conflict rule overrides the table's IGNORE, so saving the same stops,
	 * time and flag with other carriers deletes the old row and adds a new one with a fresh _id.
	 */
	public static final String CREATE = "CREATE TABLE "+ TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DEPART + " TEXT NOT NULL, " + KEY_ARRIVE + " TEXT NOT NULL, " + KEY_DEPART_CARRIER + " TEXT NOT NULL, " + KEY_ARRIVE_CARRIER + " TEXT NOT NULL, " + KEY_TIME + " TEXT NOT NULL, " + KEY_ARRIVING + " INTEGER NOT NULL, UNIQUE(" + KEY_DEPART + ", " + KEY_ARRIVE + ", " + KEY_TIME + ", " + KEY_ARRIVING + ") ON CONFLICT IGNORE);";

	// Context of application who uses us
	private final Context mContext;

	/**
	 * Both stay null until open runs, so calling any query, write or close first throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	private NctdDbOpenHelper openHelper;

	public FavoriteSchedulesDbAdapter(Context context) {
		this.mContext = context;
	}

	public void open() {
		openHelper = new NctdDbOpenHelper(mContext);
		db = openHelper.getWritableDatabase();
	}

	public void close() {
		openHelper.close();
	}

	/**
	 * Returns every favorite with all columns in no set order; the caller owns the cursor and must
	 * close it.
	 */
	public Cursor getFavorites() {
		return db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
	}

	/**
	 * Matches a favorite whose stored time lies within 30 minutes either side of departureTime,
	 * compared as a number.
	 */
	public boolean favoriteExists(String sourceStop, String destinationStop, String sourceCarrier, String destinationCarrier, Calendar departureTime, boolean arriving) {
		Calendar leftBoundTime = Calendar.getInstance();
		leftBoundTime.setTime(departureTime.getTime());
		// Adding -30 minutes can roll into the previous day; the bounds are built from hour and
		// minute only, so a window across midnight matches times after the first or before the
		// second.
		leftBoundTime.add(Calendar.MINUTE, -30);
		Calendar rightBoundTime = Calendar.getInstance();
		rightBoundTime.setTime(departureTime.getTime());
		rightBoundTime.add(Calendar.MINUTE, 30);
		// The bounds take the form addFavorite stores, 9:05 giving "905", and the stored TEXT is
		// compared with them as an integer, so 9:45 lies between 9:15 and 10:15.
		String leftBoundTimeString = String.valueOf(leftBoundTime.get(Calendar.HOUR_OF_DAY) * 100 + leftBoundTime.get(Calendar.MINUTE));
		String rightBoundTimeString = String.valueOf(rightBoundTime.get(Calendar.HOUR_OF_DAY) * 100 + rightBoundTime.get(Calendar.MINUTE));
		// Example: a departure at 23:50 gives bounds 2320 and 20 on different dates, so the test
		// becomes time >= 2320 OR time <= 20. The query wraps it in parentheses so the OR does not
		// escape the other conditions.
		String timeRange = leftBoundTime.get(Calendar.DATE) == rightBoundTime.get(Calendar.DATE) ? " BETWEEN ? AND ?" : " >= ? OR CAST(" + KEY_TIME + " AS INTEGER) <= ?";
		// The six arguments bind to the placeholders in order: the two stops, the two carriers,
		// then the two bounds. The arriving flag is written into the SQL as 1 or 0, the same
		// values addFavorite stores.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, KEY_DEPART + " = ? AND " + KEY_ARRIVE + " = ? AND " + KEY_DEPART_CARRIER + " = ? AND " + KEY_ARRIVE_CARRIER + " = ? AND (CAST(" + KEY_TIME + " AS INTEGER)" + timeRange + ") AND " + KEY_ARRIVING + " = " + (arriving ? 1 : 0), new String[] { sourceStop, destinationStop, sourceCarrier, destinationCarrier, leftBoundTimeString, rightBoundTimeString }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count>0;
	}
	
	public void deleteFavoriteById(int id) {
		db.delete(TABLE_NAME, KEY_ID + "='" + id + "'", null);
	}

	public void addFavorite(String sourceStop, String destinationStop, String sourceCarrier, String destinationCarrier, Calendar departureTime, boolean arriving) {
		int minutes = departureTime.get(Calendar.MINUTE);
		// Minutes below 10 get the zero string resource put in front, while the hour from
		// HOUR_OF_DAY is written without padding.
		String minutesString = minutes<10 ? mContext.getResources().getString(R.string.zero) + String.valueOf(minutes) : String.valueOf(minutes);
		String time = String.valueOf(departureTime.get(Calendar.HOUR_OF_DAY)) + minutesString;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DEPART, sourceStop);
		initialValues.put(KEY_ARRIVE, destinationStop);
		initialValues.put(KEY_DEPART_CARRIER, sourceCarrier);
		initialValues.put(KEY_ARRIVE_CARRIER, destinationCarrier);
		initialValues.put(KEY_TIME, time);
		initialValues.put(KEY_ARRIVING, arriving?1:0);
		db.replace(TABLE_NAME, null, initialValues);
	}
}
