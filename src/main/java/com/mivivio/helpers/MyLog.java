package com.mivivio.helpers;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Errors are always logged; info and debug lines only when
 * AppConstants.IS_DEBUG is set. A null message is logged as "null", since callers pass
 * e.getMessage().
 */
public final class MyLog {

	private MyLog() {
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (AppConstants.IS_DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (AppConstants.IS_DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
