/*
 * Requests a new session id with a GET whose path carries the device IP and the device id. On a
 * successful parse it caches the id, URL-encoded, under 'sessionId' in the app's private 'MiviVio'
 * preferences. A parser error returns false and leaves any cached id unchanged.
 */
package com.mivivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.GenerateSessionIdParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GetSessionIdService extends BaseService {

	public GetSessionIdService(Context context, Handler handler) {
		super(context, MyHttpClient.METHOD_GET, handler);
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		return String.format("GenerateSessionID/Android/%s/%s", Utilities.getIpAddress(context), Utilities.getDeviceId(context));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		GenerateSessionIdParser parser = new GenerateSessionIdParser();
		Utilities.parseXml(serverResult, parser);
		
		if (!parser.isErrored()) {
			String sessionId = parser.getSessionId();
			
			// Encode the sessionId before caching
			String encodedSessionId = "";
			try {
				// URL encoding turns spaces into '+' and characters such as '/' into percent
				// escapes, e.g. 'a b/c' becomes 'a+b%2Fc'. If encoding fails, the empty string is
				// cached.
				encodedSessionId = URLEncoder.encode(sessionId, "UTF-8");
			} catch (UnsupportedEncodingException exception) {
				exception.printStackTrace();
			}
			
			SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
			// commit() writes synchronously, so the new id is stored before true is returned.
			sp.edit().putString("sessionId", encodedSessionId).commit();
			return true;
		}
        
        return false;
	}
}
