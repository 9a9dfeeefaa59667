package com.mivivio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database, "nctd.db", and creates all of its tables. Each adapter's open()
 * makes its own helper, so several connections may be open at once.
 */
public class NctdDbOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "nctd.db";
	private static final int DATABASE_VERSION = 1;

	private static final String[] CREATE_TABLES = {
		SchedulesDbAdapter.CREATE,
		FavoriteSchedulesDbAdapter.CREATE,
		HistoryDbAdapter.CREATE,
		StationsDbAdapter.CREATE,
		TokensDbAdapter.CREATE };

	private static final String[] TABLES = {
		SchedulesDbAdapter.TABLE_NAME,
		FavoriteSchedulesDbAdapter.TABLE_NAME,
		HistoryDbAdapter.TABLE_NAME,
		StationsDbAdapter.TABLE_NAME,
		TokensDbAdapter.TABLE_NAME };

	public NctdDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String create : CREATE_TABLES) {
			db.execSQL(create);
		}
	}

	/**
	 * Only version 1 exists so far; a later version starts again from empty tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
