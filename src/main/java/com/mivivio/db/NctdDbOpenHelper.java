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

	public NctdDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String create : CREATE_TABLES) {
			db.execSQL(create);
		}
	}

	/** Only version 1 exists. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
