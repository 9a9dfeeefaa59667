/*
 * Fetches service advisories for a carrier and a station pair from the web-service host with a
 * GET. A successful parse replaces the advisories in the RuntimeData singleton, where they are
 * read after the success message.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.AdvisoriesParser;

public class GetAdvisoriesService extends BaseService
{
	private String carrier;
	private String departStation;
	private String arriveStation;

	public GetAdvisoriesService(Context context, Handler handler, String carrier,
			String departStation, String arriveStation)
	{
		super(context, MyHttpClient.METHOD_GET, handler);

		this.carrier = carrier;
		this.departStation = departStation;
		this.arriveStation = arriveStation;
	}

	@Override
	public String getHost()
	{
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri()
	{
		// Session id, platform, IP address, uppercased carrier and both stations, joined by plus
		// signs.
		String delimitedString = Utilities.getSessionId(context) + "+" +
								"Android+" +
								Utilities.getIpAddress(context) + "+" +
								carrier.toUpperCase(AppConstants.getLocale()) + "+" +
								departStation + "+" +
								arriveStation;

		// Spaces become %20 and slashes %7C, so a station name with either stays in this one path
		// segment.
		return String.format("GetAdvisories/%s", delimitedString.replace(" ", "%20").replace("/", "%7C"));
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

		AdvisoriesParser parser = new AdvisoriesParser();
		Utilities.parseXml(serverResult, parser);

		if (!parser.isErrored())
		{
			// On a parser error the previously stored advisories are kept.
			RuntimeData.getInstance().setAdvisories(parser.getAdvisories());
			success = true;
		}

		return success;
	}
}
