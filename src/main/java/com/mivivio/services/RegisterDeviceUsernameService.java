/*
 * Links a username to this device with a GET whose values sit in the URL path, and reads an XML
 * reply to decide success.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.RegisterDeviceUserNameParser;

public class RegisterDeviceUsernameService extends BaseService {
	
	private String username;

	public RegisterDeviceUsernameService(Context context, Handler handler, String username) {
		super(context, MyHttpClient.METHOD_GET, handler);
		this.username = username;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		// The path reads "Android+<device id>+<username>", with the username run through
		// Uri.encode and any remaining space turned into "%20".
		String params = "Android"
				+ "+"
				+ Utilities.getDeviceId(context)
				+ "+"
				+ Uri.encode(username);

		return String.format("RegisterDeviceUserNameREST/%s", params.replace(" ", "%20"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		RegisterDeviceUserNameParser parser = new RegisterDeviceUserNameParser();
		Utilities.parseXml(serverResult, parser);
		if (!parser.isErrored()) {
			// Success is a result equal to the username, case sensitive, or "true" in any case.
			return (parser.getResult().equals(username) || parser.getResult().equalsIgnoreCase("true"));
		} else {
			return false;
		}
	}

}
