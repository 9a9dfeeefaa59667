/*
 * Fetches an advertisement for a carrier, a station pair and a schedule time from the web-service
 * host with a GET. A successful parse is stored in the RuntimeData singleton for code that reacts
 * to the success message.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.AdvertisementParser;

import java.util.Calendar;

public class GetAdvertisementService extends BaseService
{
	private String carrier;
	private String departStation;
	private String arriveStation;
	private Calendar scheduleTime;

	public GetAdvertisementService(Context context, Handler handler, String carrier,
			String departStation, String arriveStation, Calendar scheduleTime)
	{
		super(context, MyHttpClient.METHOD_GET, handler);

		this.carrier = carrier;
		this.departStation = departStation;
		this.arriveStation = arriveStation;
		this.scheduleTime = scheduleTime;
	}

	@Override
	public String getHost()
	{
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri()
	{
		// Fields are joined with plus signs, in the order the endpoint's path expects.
		String delimitedString = Utilities.getSessionId(context) + "+" +
								"Android+" +
								Utilities.getIpAddress(context) + "+" +
								Utilities.getDeviceId(context) + "+" +
								carrier.toUpperCase(AppConstants.getLocale()) + "+" +
								departStation + "+" +
								arriveStation + "+" +
								DATE_FORMAT.format(scheduleTime.getTime());

		// Spaces become %20 and slashes %7C, so the space inside the formatted time and a station
		// such as Old Town stay in one path segment.
		return String.format("GetAdvertisementREST/%s", delimitedString.replace(" ", "%20").replace("/", "%7C"));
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

		AdvertisementParser parser = new AdvertisementParser();
		Utilities.parseXml(serverResult, parser);

		if (!parser.isErrored())
		{
			// Replaces any advertisement stored earlier; on a parser error the old one is kept.
			RuntimeData.getInstance().setAdvertisement(parser.getAdvertisement());
			success = true;
		}

		return success;
	}
}
