/*
 * Caches trip results in a schedules table, one row per trip. Each row holds the carrier, the
 * departure, arrival and service date as epoch milliseconds, the two end stations with times and
 * zones, and up to seven train numbers and five transfer stations. open must run first to create
 * the helper and writable database. Bulk loading goes startInsert, then insertSchedule for each
 * trip, then endInsert, so all rows commit in one transaction. Reads filter by carrier,
 * upper-cased with the app locale, and by the station pair; getScheduleIds with
 * deleteSchedulesById drops one route's rows, and deleteSchedules empties the table.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.mivivio.helpers.AppConstants;

import java.util.Calendar;

public class SchedulesDbAdapter {
    
    // Database fields
    public static final String TABLE_NAME = "schedules";
    
    public static final String KEY_CARRIER = "Carrier";
    public static final String KEY_DEPART_DATE_TIME = "DepartDateTime";
    public static final String KEY_ARRIVE_DATE_TIME = "ArriveDateTime";
    public static final String KEY_CROSS_CARRIER_NOTES = "CrossCarrierNotes";
    public static final String KEY_DELAY_TEXT = "DelayText";
    public static final String KEY_DELAY_TIME = "DelayTime";
    public static final String KEY_DURATION = "Duration";
    public static final String KEY_DURATION_2 = "Duration2";
    public static final String KEY_FARES_TEXT = "FaresText";
    public static final String KEY_PEAK = "Peak";
    public static final String KEY_PEAK_2 = "Peak2";
    public static final String KEY_SERVICE_DATE = "ServiceDate";
    public static final String KEY_STATION_1 = "Station1";
    public static final String KEY_STATION_1_TIME = "Station1Time";
    public static final String KEY_STATION_1_ZONE = "Station1Zone";
    public static final String KEY_STATION_2 = "Station2";
    public static final String KEY_STATION_2_TIME = "Station2Time";
    public static final String KEY_STATION_2_ZONE = "Station2Zone";
    public static final String KEY_TRACK = "Track";
    public static final String KEY_TRACK_2 = "Track2";
    public static final String KEY_TRAIN_NUMBER_1 = "TrainNumber1";
    public static final String KEY_TRAIN_NUMBER_2 = "TrainNumber2";
    public static final String KEY_TRAIN_NUMBER_3 = "TrainNumber3";
    public static final String KEY_TRAIN_NUMBER_4 = "TrainNumber4";
    public static final String KEY_TRAIN_NUMBER_5 = "TrainNumber5";
    public static final String KEY_TRAIN_NUMBER_6 = "TrainNumber6";
    public static final String KEY_TRAIN_NUMBER_7 = "TrainNumber7";
    public static final String KEY_TRANSFER_STATION_1 = "TransferStation1";
    public static final String KEY_TRANSFER_STATION_1_TIME = "TransferStation1Time";
    public static final String KEY_TRANSFER_STATION_2 = "TransferStation2";
    public static final String KEY_TRANSFER_STATION_2_TIME = "TransferStation2Time";
    public static final String KEY_TRANSFER_STATION_3 = "TransferStation3";
    public static final String KEY_TRANSFER_STATION_3_TIME = "TransferStation3Time";
    public static final String KEY_TRANSFER_STATION_4 = "TransferStation4";
    public static final String KEY_TRANSFER_STATION_4_TIME = "TransferStation4Time";
    public static final String KEY_TRANSFER_STATION_5 = "TransferStation5";
    public static final String KEY_TRANSFER_STATION_5_TIME = "TransferStation5Time";
    /**
     * Resolves to "_id", the same key name the other adapters' tables use.
     */
    public static final String KEY_ID = BaseColumns._ID;
    
    /**
     * Full projection in the same order as the CREATE statement, used only by getScheduleById.
     */
    private static final String[] COLUMNS = new String[] {
        KEY_ID,
        KEY_CARRIER,
        KEY_DEPART_DATE_TIME,
        KEY_ARRIVE_DATE_TIME,
        KEY_CROSS_CARRIER_NOTES,
        KEY_DELAY_TEXT,
        KEY_DELAY_TIME,
        KEY_DURATION,
        KEY_DURATION_2,
        KEY_FARES_TEXT,
        KEY_PEAK,
        KEY_PEAK_2,
        KEY_SERVICE_DATE,
        KEY_STATION_1,
        KEY_STATION_1_TIME,
        KEY_STATION_1_ZONE,
        KEY_STATION_2,
        KEY_STATION_2_TIME,
        KEY_STATION_2_ZONE,
        KEY_TRACK,
        KEY_TRACK_2,
        KEY_TRAIN_NUMBER_1,
        KEY_TRAIN_NUMBER_2,
        KEY_TRAIN_NUMBER_3,
        KEY_TRAIN_NUMBER_4,
        KEY_TRAIN_NUMBER_5,
        KEY_TRAIN_NUMBER_6,
        KEY_TRAIN_NUMBER_7,
        KEY_TRANSFER_STATION_1,
        KEY_TRANSFER_STATION_1_TIME,
        KEY_TRANSFER_STATION_2,
        KEY_TRANSFER_STATION_2_TIME,
        KEY_TRANSFER_STATION_3,
        KEY_TRANSFER_STATION_3_TIME,
        KEY_TRANSFER_STATION_4,
        KEY_TRANSFER_STATION_4_TIME,
        KEY_TRANSFER_STATION_5,
        KEY_TRANSFER_STATION_5_TIME};

    /**
     * List projection for getSchedules: ids, times, delay, service date, the two end stations with
     * their times, the track and the first transfer station. Carrier, fares, zones and train
     * numbers are left out.
     */
    private static final String[] COLUMNS_MINIMAL = new String[] {
        KEY_ID,
        KEY_DEPART_DATE_TIME,
        KEY_ARRIVE_DATE_TIME,
        KEY_DELAY_TEXT,
        KEY_DELAY_TIME,
        KEY_SERVICE_DATE,
        KEY_STATION_1,
        KEY_STATION_1_TIME,
        KEY_STATION_2,
        KEY_STATION_2_TIME,
        KEY_TRACK,
        KEY_TRANSFER_STATION_1};
    
    /**
     * DepartDateTime, ArriveDateTime and ServiceDate are INTEGER columns holding Calendar
     * milliseconds, so ordering on them is chronological. Carrier, both end stations with time and
     * zone, and TrainNumber1 are NOT NULL; all other text columns may be null. There is no unique
     * constraint, so loading the same trip twice keeps two rows.
     */
    public static final String CREATE = "CREATE TABLE "+ TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CARRIER + " TEXT NOT NULL, " + KEY_DEPART_DATE_TIME + " INTEGER NOT NULL, " + KEY_ARRIVE_DATE_TIME + " INTEGER NOT NULL, " + KEY_CROSS_CARRIER_NOTES + " TEXT, " + KEY_DELAY_TEXT + " TEXT, " + KEY_DELAY_TIME + " TEXT, " + KEY_DURATION + " TEXT, " + KEY_DURATION_2 + " TEXT, " + KEY_FARES_TEXT + " TEXT, " + KEY_PEAK + " TEXT, " + KEY_PEAK_2 + " TEXT, " + KEY_SERVICE_DATE + " INTEGER NOT NULL, " + KEY_STATION_1 + " TEXT NOT NULL, " + KEY_STATION_1_TIME + " TEXT NOT NULL, " + KEY_STATION_1_ZONE + " TEXT NOT NULL, " + KEY_STATION_2 + " TEXT NOT NULL, " + KEY_STATION_2_TIME + " TEXT NOT NULL, " + KEY_STATION_2_ZONE + " TEXT NOT NULL, " + KEY_TRACK + " TEXT, " + KEY_TRACK_2 + " TEXT, " + KEY_TRAIN_NUMBER_1 + " TEXT NOT NULL, " + KEY_TRAIN_NUMBER_2 + " TEXT, " + KEY_TRAIN_NUMBER_3 + " TEXT, " + KEY_TRAIN_NUMBER_4 + " TEXT, " + KEY_TRAIN_NUMBER_5 + " TEXT, " + KEY_TRAIN_NUMBER_6 + " TEXT, " + KEY_TRAIN_NUMBER_7 + " TEXT, " + KEY_TRANSFER_STATION_1 + " TEXT, " + KEY_TRANSFER_STATION_1_TIME + " TEXT, " + KEY_TRANSFER_STATION_2 + " TEXT, " + KEY_TRANSFER_STATION_2_TIME + " TEXT, " + KEY_TRANSFER_STATION_3 + " TEXT, " + KEY_TRANSFER_STATION_3_TIME + " TEXT, " + KEY_TRANSFER_STATION_4 + " TEXT, " + KEY_TRANSFER_STATION_4_TIME + " TEXT, " + KEY_TRANSFER_STATION_5 + " TEXT, " + KEY_TRANSFER_STATION_5_TIME + " TEXT);";

    // Context of application who uses us
    private final Context mContext;

    /**
     * Null until open; every other method reads these fields.
     */
    private SQLiteDatabase mDb;
    private NctdDbOpenHelper mOpenHelper;

    public SchedulesDbAdapter(Context context) {
        this.mContext = context;
    }

    public void open() {
        mOpenHelper = new NctdDbOpenHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
    }

    /**
     * Closes the database through the helper; the adapter must be opened again before further use.
     */
    public void close() {
        mOpenHelper.close();
    }

    /**
     * Returns at most the nine earliest departures for a carrier and station pair, using the short
     * projection; the caller must close the cursor. Rows match only if their Carrier was stored
     * upper-cased in the same locale, since insertSchedule saves depCarrier unchanged. A null
     * carrier throws from toUpperCase before any query runs.
     */
    public Cursor getSchedules(String carrier, String station1, String station2) {
        return mDb.query(TABLE_NAME, COLUMNS_MINIMAL, KEY_CARRIER + " = ? AND " + KEY_STATION_1 + " = ? AND " + KEY_STATION_2 + " = ?", new String[] {carrier.toUpperCase(AppConstants.getLocale()), station1, station2}, null, null, KEY_DEPART_DATE_TIME + " ASC", "9");
    }

    /**
     * Selects by primary key, so the cursor holds one row or none, with every column; the id is
     * written into the SQL as a number.
     */
    public Cursor getScheduleById(long id) {
        return mDb.query(TABLE_NAME, COLUMNS, KEY_ID + " = " + id, null, null, null, null);
    }

    /**
     * Collects the ids of every row for a carrier and station pair, upper-casing the carrier as
     * getSchedules does but with no order or limit.
     */
    public int[] getScheduleIds(String carrier, String station1, String station2) {
        Cursor scheduleIds = mDb.query(TABLE_NAME, new String[] {KEY_ID}, KEY_CARRIER + " = ? AND " + KEY_STATION_1 + " = ? AND " + KEY_STATION_2 + " = ?", new String[] {carrier.toUpperCase(AppConstants.getLocale()), station1, station2}, null, null, null, null);
        int count = scheduleIds.getCount();
        // With no match the method returns null rather than an empty array, and the cursor is
        // closed on both branches before returning.
        if (count > 0) {
            int[] ids = new int[count];
            scheduleIds.moveToFirst();
            while (!scheduleIds.isAfterLast()) {
                // The cursor position runs from 0 up to count minus 1 as the loop walks from
                // moveToFirst, so it serves as the array index and fills each slot once.
                ids[scheduleIds.getPosition()] = scheduleIds.getInt(scheduleIds.getColumnIndexOrThrow(KEY_ID));
                scheduleIds.moveToNext();
            }
            scheduleIds.close();
            return ids;
        } else {
            scheduleIds.close();
            return null;
        }
    }
    
    /**
     * Begins a transaction on the shared handle. It must be matched by endInsert, and rows
     * inserted in between are not committed until then.
     */
    public void startInsert() {
        mDb.beginTransaction();
    }

    /**
     * A null Calendar throws here. A null for a NOT NULL text column makes SQLiteDatabase.insert
     * return -1 without throwing, so that row is simply not stored and the call returns normally.
     */
    public void insertSchedule(String depCarrier, Calendar departure, Calendar arrival, String crossCarrierNotes, String delayText, String delayTime, String duration, String duration2, String faresText, String peak, String peak2, Calendar serviceDate, String departStation, String departTime, String departZone, String arriveStation, String arriveTime, String arriveZone, String track, String track2, String trainNum1, String trainNum2, String trainNum3, String trainNum4, String trainNum5, String trainNum6, String trainNum7, String transferStation1, String transferStation1Time, String transferStation2, String transferStation2Time, String transferStation3, String transferStation3Time, String transferStation4, String transferStation4Time, String transferStation5, String transferStation5Time) { 
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CARRIER, depCarrier);
        initialValues.put(KEY_DEPART_DATE_TIME, departure.getTimeInMillis());
        initialValues.put(KEY_ARRIVE_DATE_TIME, arrival.getTimeInMillis());
        initialValues.put(KEY_CROSS_CARRIER_NOTES, crossCarrierNotes);
        initialValues.put(KEY_DELAY_TEXT, delayText);
        initialValues.put(KEY_DELAY_TIME, delayTime);
        initialValues.put(KEY_DURATION, duration);
        initialValues.put(KEY_DURATION_2, duration2);
        initialValues.put(KEY_FARES_TEXT, faresText);
        initialValues.put(KEY_PEAK, peak);
        initialValues.put(KEY_PEAK_2, peak2);
        initialValues.put(KEY_SERVICE_DATE, serviceDate.getTimeInMillis());
        initialValues.put(KEY_STATION_1, departStation);
        initialValues.put(KEY_STATION_1_TIME, departTime);
        initialValues.put(KEY_STATION_1_ZONE, departZone);
        initialValues.put(KEY_STATION_2, arriveStation);
        initialValues.put(KEY_STATION_2_TIME, arriveTime);
        initialValues.put(KEY_STATION_2_ZONE, arriveZone);
        initialValues.put(KEY_TRACK, track);
        initialValues.put(KEY_TRACK_2, track2);
        initialValues.put(KEY_TRAIN_NUMBER_1, trainNum1);
        initialValues.put(KEY_TRAIN_NUMBER_2, trainNum2);
        initialValues.put(KEY_TRAIN_NUMBER_3, trainNum3);
        initialValues.put(KEY_TRAIN_NUMBER_4, trainNum4);
        initialValues.put(KEY_TRAIN_NUMBER_5, trainNum5);
        initialValues.put(KEY_TRAIN_NUMBER_6, trainNum6);
        initialValues.put(KEY_TRAIN_NUMBER_7, trainNum7);
        initialValues.put(KEY_TRANSFER_STATION_1, transferStation1);
        initialValues.put(KEY_TRANSFER_STATION_1_TIME, transferStation1Time);
        initialValues.put(KEY_TRANSFER_STATION_2, transferStation2);
        initialValues.put(KEY_TRANSFER_STATION_2_TIME, transferStation2Time);
        initialValues.put(KEY_TRANSFER_STATION_3, transferStation3);
        initialValues.put(KEY_TRANSFER_STATION_3_TIME, transferStation3Time);
        initialValues.put(KEY_TRANSFER_STATION_4, transferStation4);
        initialValues.put(KEY_TRANSFER_STATION_4_TIME, transferStation4Time);
        initialValues.put(KEY_TRANSFER_STATION_5, transferStation5);
        initialValues.put(KEY_TRANSFER_STATION_5_TIME, transferStation5Time);
        mDb.insert(TABLE_NAME, null, initialValues);
    }
    
    /**
     * Marking the transaction successful before ending it commits the batch; ending without the
     * mark would roll it back. Calling this with no open transaction throws IllegalStateException.
     */
    public void endInsert() {
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * Empties the table and deletes its sqlite_sequence entry, which resets the AUTOINCREMENT
     * counter so ids restart at 1.
     */
    public void deleteSchedules() {
        mDb.delete(TABLE_NAME, null, null);
    	mDb.delete("sqlite_sequence", "name = '" + TABLE_NAME + "'", null);
    }

    
    /**
     * Runs one delete per id, each as its own statement outside any transaction unless the caller
     * opened one. Ids already gone delete nothing. A null array, which getScheduleIds returns when
     * nothing matches, throws.
     */
    public void deleteSchedulesById(int[] ids) {
    	for (int id : ids) {
    		mDb.delete(TABLE_NAME, KEY_ID + " = " + id, null);    		
    	}
    }
}
