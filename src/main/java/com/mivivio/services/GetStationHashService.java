package com.mivivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

/**
 * Compares the server's station hash with the cached one.
 */
public class GetStationHashService extends BaseService {
	
	public GetStationHashService(Context context, Handler handler) {
		super(context, MyHttpClient.METHOD_GET, handler);
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		return "getStationHashForCarrier/" + Utilities.getTransitId(context);
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		String localHash = sp.getString("localStationsHash", "0");
		
		// Returns true when nothing changed or no response came, and false when the hash differs,
		// so false signals that stations must be reloaded. The new hash is cached before stations
		// are fetched.
		if (serverResult == null || localHash.equals(serverResult)) {
			// Either server didn't return a response or our hash already matches - either way, don't do anything else
			return true;
		} else {
			// Cache the new hash value
			sp.edit().putString("localStationsHash", serverResult).commit();
		}
		
		return false;
	}
}
