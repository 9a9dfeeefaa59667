/*
 * Asks the web-service host, with a GET and no body, which username is registered for this
 * device's id, and reports whether that fits the given username.
 */
package com.mivivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.CheckDeviceIdUserProfileParser;

public class CheckDeviceUserService extends BaseService
{
	private String username;

	public CheckDeviceUserService(Context context, Handler handler, String username)
	{
		super(context, MyHttpClient.METHOD_GET, handler);
		this.username = username;
	}

	@Override
	public String getHost()
	{
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri()
	{
		String delimitedString = "Android+" +
								Utilities.getDeviceId(context);

		// The path ends in Android followed by a plus and the device id.
		return String.format("CheckDeviceIDUserProfileREST/%s", delimitedString);
	}

	@Override
	public String createRequest()
	{
		return null;
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		// Success holds when the parse succeeds and the registered name equals username. It also
		// holds when the name equals the device id, after the saved username in the MiviVio
		// preferences is cleared. Any other name, or a parser error, gives false.
		boolean success = true;

		CheckDeviceIdUserProfileParser parser = new CheckDeviceIdUserProfileParser();
		Utilities.parseXml(serverResult, parser);

		if (!parser.isErrored())
		{
			String registeredUsername = parser.getResult();

			if (!registeredUsername.equals(username))
			{
				if (registeredUsername.equals(Utilities.getDeviceId(context)))
				{
					SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
					sp.edit().putString("username", "").commit();
				}
				else
				{
					success = false;
				}
			}
		}
		else
		{
			success = false;
		}

		return success;
	}
}
