/*
 * Keeps recently searched station pairs, with their carriers, in a history table and hands back
 * the latest six. open must come before any other call, since it creates the helper and writable
 * database the queries use. insertHistory adds or refreshes a pair, and the two truncate methods
 * remove one row or all of them.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class HistoryDbAdapter {
	
	// Database fields
	public static final String TABLE_NAME = "history";
	
	public static final String KEY_DEPART = "Depart";
	public static final String KEY_ARRIVE = "Arrive";
	public static final String KEY_DEPART_CARRIER = "DepartCarrier";
	public static final String KEY_ARRIVE_CARRIER = "ArriveCarrier";
	public static final String KEY_ID = "_id";
	
	private static final String[] COLUMNS = {KEY_ID,KEY_DEPART,KEY_ARRIVE,KEY_DEPART_CARRIER,KEY_ARRIVE_CARRIER};
    
    /**
     * Uniqueness covers only the two stations. Because insertHistory uses replace, which overrides
     * this IGNORE rule, searching a stored pair again deletes its row and inserts a new one with a
     * higher _id and the new carriers. That moves the pair to the front of getAllHistory.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DEPART + " TEXT NOT NULL, " + KEY_ARRIVE + " TEXT NOT NULL, " + KEY_DEPART_CARRIER + " TEXT NOT NULL, " + KEY_ARRIVE_CARRIER + " TEXT NOT NULL, UNIQUE(" + KEY_DEPART + ", " + KEY_ARRIVE + ") ON CONFLICT IGNORE);";
    
    // Context of application who uses us
    private final Context mContext;
    
    private SQLiteDatabase mDB;
    private NctdDbOpenHelper mOpenHelper;

    public HistoryDbAdapter(Context context) {
    	this.mContext = context;
    }
    
    public void open() {
        mOpenHelper = new NctdDbOpenHelper(mContext);
        mDB = mOpenHelper.getWritableDatabase();
    }
    
    public void close() {
        mOpenHelper.close();
    }
    
    public Cursor getAllHistory() {
    	// Since _id is unique, the later sort keys never change the order; the limit of 6 keeps
    	// the six rows with the highest ids, newest first.
    	return mDB.query(TABLE_NAME, COLUMNS, null, null, null, null, KEY_ID + " DESC, " + KEY_DEPART + " ASC, " + KEY_ARRIVE + " ASC, " + KEY_ARRIVE_CARRIER + " ASC, " + KEY_DEPART_CARRIER + " ASC", "6");
    }
    
    public void truncateHistory() {
    	mDB.delete(TABLE_NAME, null, null);
    	// Deleting this table's entry in sqlite_sequence resets the AUTOINCREMENT counter, so ids
    	// start again from 1 after a full clear.
    	mDB.delete("sqlite_sequence", "name = '" + TABLE_NAME + "'", null);
    }
    
    public void selectivelyTruncate(int id) {
    	mDB.delete(TABLE_NAME, KEY_ID + "='" + id + "'", null);
    }
    
    public void insertHistory(String departStation, String arriveStation, String departCarrier, String arriveCarrier) { 
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_DEPART, departStation);
    	initialValues.put(KEY_ARRIVE, arriveStation);
    	initialValues.put(KEY_DEPART_CARRIER, departCarrier);
    	initialValues.put(KEY_ARRIVE_CARRIER, arriveCarrier);
    	mDB.replace(TABLE_NAME, null, initialValues);
    }
  
}
