/*
 * Posts device details to the API host's messages endpoint and stores the text of each returned
 * message in the RuntimeData singleton. createRequest supplies the form-style body.
 * processResponse decodes a JSON array and replaces the stored list with null whenever the
 * response is empty or cannot be decoded.
 */
package com.mivivio.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesService extends BaseService {

	public GetMessagesService(Context context, Handler handler) {
		super(context, MyHttpClient.METHOD_POST, handler);
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "v2/messages";
	}

	@Override
	public String createRequest() {
		// Stays empty if the package lookup fails, so the body then ends with 'appversion='.
		String appVersion = "";
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The values are concatenated as they are, without URL encoding.
		return "deviceid=" + Utilities.getDeviceId(context) + "&transitid=" + context.getResources().getString(R.string.transit_id)
				+ "&devicetype=android&appversion=" + appVersion;
	}

	@Override
	public boolean processResponse(String serverResult) {
		if (!Utilities.isNullOrEmpty(serverResult)) {
			try {
				List<String> messages = new ArrayList<String>();
				JSONArray resultArray = new JSONArray(serverResult);
				
				int array_count = resultArray.length();
				// Objects without a 'message' key are skipped, so [{'message':'A'},{'id':2}]
				// yields ['A']. An element that is not an object throws JSONException, and the
				// whole response is then discarded.
				for (int i = 0; i < array_count; i++) {
					JSONObject msgObj = resultArray.getJSONObject(i);
					
					if (msgObj.has("message")) {
						messages.add(msgObj.getString("message"));
					}
				}
				
				RuntimeData.getInstance().setAppMessages(messages);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for null, empty or undecodable input. Clearing the list here means no earlier
		// list survives a failed fetch.
		RuntimeData.getInstance().setAppMessages(null);
		return false;
	}
}
