package com.mivivio.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivivio.android.BaseActivity;

/**
 * Tells the screen that registered it when the network comes or goes, through
 * BaseActivity.goOnline() and goOffline().
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) context;
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (!noConnectivity && Utilities.isOnline(context)) {
				activity.goOnline();
			} else {
				activity.goOffline();
			}
		}
	}
}
