/*
 * Checks through a GET whether the current session id is still known to the web-service host, for
 * this platform and IP address.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.SessionIdExistsParser;

public class CheckSessionIdService extends BaseService
{
	public CheckSessionIdService(Context context, Handler handler)
	{
		super(context, MyHttpClient.METHOD_GET, handler);
	}

	@Override
	public String getHost()
	{
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri()
	{
		// The session id and IP address are inserted as path segments as returned.
		return String.format("SessionIDExistsREST/%s/Android/%s", Utilities.getSessionId(context), Utilities.getIpAddress(context));
	}

	@Override
	public String createRequest()
	{
		return null;
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		SessionIdExistsParser parser = new SessionIdExistsParser();
		Utilities.parseXml(serverResult, parser);

		// A parser error counts as a missing session.
		return !parser.isErrored() ? parser.sessionIDExists() : false;
	}
}
