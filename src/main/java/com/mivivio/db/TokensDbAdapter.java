package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivivio.R;
import com.mivivio.helpers.CryptoUtils;
import com.mivivio.helpers.MyLog;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * Wraps the "tokens" table: one encrypted security token image per "yyyy-MM-dd" date. open()
 * must be called before use.
 */
public class TokensDbAdapter {

	// Database fields
	public static final String TABLE_NAME = "tokens";

	public static final String KEY_TOKEN_DATE = "TokenDate";
	public static final String KEY_TOKEN = "Token";
	public static final String KEY_ID = "_id";

	/**
	 * A date is unique; storing it again replaces the older token.
	 */
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TOKEN_DATE + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " + KEY_TOKEN + " TEXT NOT NULL);";

	private static final String TAG = TokensDbAdapter.class.getSimpleName();

	// Context of application who uses us
	private final Context mContext;

	private SQLiteDatabase mDB;
	private NctdDbOpenHelper mOpenHelper;

	public TokensDbAdapter(Context context) {
		this.mContext = context;
	}

	public void open() {
		mOpenHelper = new NctdDbOpenHelper(mContext);
		mDB = mOpenHelper.getWritableDatabase();
	}

	public void close() {
		mOpenHelper.close();
	}

	public boolean hasDate(String date) {
		return DatabaseUtils.queryNumEntries(mDB, TABLE_NAME, KEY_TOKEN_DATE + " = ?", new String[] {date}) > 0;
	}

	/**
	 * Stores the Base64 text made by CryptoUtils.encryptBytesToBase64 for the date.
	 */
	public void insertToken(String date, String encryptedBase64) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TOKEN_DATE, date);
		initialValues.put(KEY_TOKEN, encryptedBase64);
		mDB.insert(TABLE_NAME, null, initialValues);
	}

	/**
	 * Decrypts and decodes the token image of the date; null when there is none or it cannot be
	 * read.
	 */
	public Bitmap getTokenByDate(String date) {
		String encrypted = null;
		Cursor cursor = mDB.query(TABLE_NAME, new String[] {KEY_TOKEN}, KEY_TOKEN_DATE + " = ?", new String[] {date}, null, null, null);
		if (cursor.moveToFirst()) {
			encrypted = cursor.getString(0);
		}
		cursor.close();

		if (encrypted == null) {
			return null;
		}
		try {
			byte[] image = CryptoUtils.decryptBase64ToBytes(getKeyMaterial(date), encrypted);
			return image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
		} catch (UnsupportedEncodingException e) {
			MyLog.e(TAG, "getTokenByDate: " + e);
			return null;
		}
	}

	/**
	 * The key material GetTokensService encrypts with: the day of the year of the date, with the
	 * date's 1-based month given to Calendar as its 0-based month (so "2024-03-15" is read as 15
	 * April, day 106, and "2024-12-31" as 31 January of the next year, day 31).
	 */
	private byte[] getKeyMaterial(String date) throws UnsupportedEncodingException {
		String[] calValues = date.split(mContext.getResources().getString(R.string.dash));
		Calendar calendar = Calendar.getInstance();
		calendar.set(Integer.valueOf(calValues[0]), Integer.valueOf(calValues[1]), Integer.valueOf(calValues[2]));
		return String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)).getBytes("UTF-8");
	}
}
