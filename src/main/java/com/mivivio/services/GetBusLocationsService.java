/*
 * Fetches live vehicle locations for one agency and route from an external XML feed, passing a
 * full URL since METHOD_SIMPLE is used. A successful parse replaces the locations in
 * NctdRuntimeData, which readers use after the success message.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.xml.BusLocationsParser;
import com.mivivio.xml.data.BusLocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GetBusLocationsService extends BaseService
{
	private String agency;
	private String route;

	public GetBusLocationsService(Context context, Handler handler, String agency, String route)
	{
		super(context, MyHttpClient.METHOD_SIMPLE, handler);

		this.agency = agency;
		this.route = route;
	}

	@Override
	public String getHost()
	{
		return null;
	}

	@Override
	public String getUri()
	{
		// METHOD_SIMPLE takes a full URL, so getHost returns null. The t parameter is the current
		// time in seconds, e.g. 1700000000123 ms becomes 1700000000.
		return "http://webservices.nextbus.com/service/publicXMLFeed?command=vehicleLocations&a=" + agency + "&r=" + route + "&t=" + (Calendar.getInstance().getTimeInMillis() / 1000L);
	}

	@Override
	public String createRequest()
	{
		return null;
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		boolean success = false;

		BusLocationsParser parser = new BusLocationsParser();
		List<BusLocation> locations = null;

		try
		{
			// getBytes uses the platform default charset. A parse exception or a null list gives
			// failure and keeps the locations stored earlier.
			locations = parser.parse(new ByteArrayInputStream(serverResult.getBytes()));

			if (locations != null)
			{
				NctdRuntimeData.getInstance().setBusLocations(locations);
				success = true;
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return success;
	}
}
