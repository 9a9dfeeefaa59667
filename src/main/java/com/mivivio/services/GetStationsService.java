/*
 * Downloads the station list for the app's transit id with a GET and rebuilds the local stations
 * table from it. processResponse rejects JSON that is empty, undecodable or has an error key.
 * setData then reads the array stored under the upper-cased transit id, truncates the table and
 * bulk-inserts one row per station.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStationsService extends BaseService {
	
	private static final String TAG = GetStationsService.class.getSimpleName();
	
	public GetStationsService(Context context, Handler handler) {
		super(context, MyHttpClient.METHOD_GET, handler);
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		return "GetStationsForCarrier/" + Utilities.getTransitId(context);
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		if (!Utilities.isNullOrEmpty(serverResult)){
	        try {
	        	JSONObject response = new JSONObject(serverResult);
	        	
	        	// Any top-level 'error' key means failure, whatever its value.
	        	if(!response.has("error")){
	        		return setData(response);
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	private boolean setData(JSONObject response) {
		boolean success = false;
		
		try {
			// Keys are matched upper-case, e.g. transit id 'abc' reads the array under 'ABC'. If
			// that key is missing, the database is not touched and false is returned.
			String transitAbbr = Utilities.getTransitId(context).toUpperCase(AppConstants.getLocale());			
			if(response.has(transitAbbr)) {
				
				JSONArray stations = response.getJSONArray(transitAbbr);
				
				StationsDbAdapter db_stations = new StationsDbAdapter(context);
				if (db_stations != null) {
					try {
						db_stations.open();
						db_stations.truncateStations();
					
						// insert the stations
						db_stations.startInsert();	
						int countStations = stations.length();
						for (int i = 0; i < countStations; i++) {
							JSONObject station = stations.getJSONObject(i);
							String stationName = station.getString("stationname");
							String stationId = station.getString("stationid");
							// Coordinates arrive as strings. A non-numeric value or a missing key
							// throws, is logged below, and leaves success false after the table
							// has already been truncated.
							float latitude = Float.parseFloat(station.getString("latitude"));
							float longitude = Float.parseFloat(station.getString("longitude"));
							
							db_stations.insertStationBulk(transitAbbr, stationId, stationName, latitude, longitude);
						}
						// Set only after every station in the array has been passed to
						// insertStationBulk.
						success = true;
					} catch (Exception e) {
						MyLog.e(TAG, e.toString());
					} finally {
						db_stations.endInsert();
						db_stations.close();		
					}
				}
			}
		} catch (Exception e) {
			MyLog.e(TAG, "setData catch: " + e.getMessage());		
		}
		
		return success;
	}
}
