/*
 * Static helpers for asking the web-service host for a new session id; they build the host and
 * path and parse the XML reply but send nothing themselves, so the caller performs the request.
 */
package com.mivivio.services;

import android.content.Context;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.GenerateSessionIdParser;

public class GenerateSessionId
{
	public static String getHost(Context context)
	{
		return Utilities.getWsHost(context);
	}

	public static String getUri(String ipAddress, String deviceId)
	{
		return String.format("GenerateSessionID/Android/%s/%s", ipAddress, deviceId);
	}

	public static String processResponse(String serverResult)
	{
		GenerateSessionIdParser parser = new GenerateSessionIdParser();
		Utilities.parseXml(serverResult, parser);

		// Returns null when the parser reports an error.
		return !parser.isErrored() ? parser.getSessionId() : null;
	}
}
