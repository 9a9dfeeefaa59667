/*
 * Fetches arrival predictions for a set of stops on one route from an external XML feed in a
 * single full-URL request. The parsed prediction groups replace those stored in NctdRuntimeData
 * when parsing yields a list.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.xml.BusPredictionsParser;
import com.mivivio.xml.data.BusPredictionsGroup;
import com.mivivio.xml.data.BusStop;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GetBusPredictionsService extends BaseService
{
	private String agency;
	private String routeTag;
	/**
	 * Must be non-null when getUri runs; its tags are read only then.
	 */
	private List<BusStop> stops;

	public GetBusPredictionsService(Context context, Handler handler, String agency, String routeTag, List<BusStop> stops)
	{
		super(context, MyHttpClient.METHOD_SIMPLE, handler);

		this.agency = agency;
		this.routeTag = routeTag;
		this.stops = stops;
	}

	@Override
	public String getHost()
	{
		return null;
	}

	@Override
	public String getUri()
	{
		// Each stop adds a stops parameter of route tag, vertical bar, stop tag, so route 7 with
		// stops 1 and 2 yields &stops=7|1&stops=7|2; an empty list adds none.
		StringBuilder stopsString = new StringBuilder();

		int size = stops.size();
		for (int i = 0; i < size; i++)
		{
			stopsString.append("&stops=" + routeTag + "|" + stops.get(i).getTag());
		}

		return "http://webservices.nextbus.com/service/publicXMLFeed?command=predictionsForMultiStops&a=" + agency + stopsString.toString();
	}

	@Override
	public String createRequest()
	{
		return null;
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		BusPredictionsParser parser = new BusPredictionsParser();
		List<BusPredictionsGroup> predictions = null;

		try
		{
			// A parse exception leaves predictions null, which is reported as failure below.
			predictions = parser.parse(new ByteArrayInputStream(serverResult.getBytes()));
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		boolean success;

		// A failed parse yields failure and keeps the stored predictions.
		if (predictions != null)
		{
			NctdRuntimeData.getInstance().setBusPredictions(predictions);
			success = true;
		}
		else
		{
			success = false;
		}

		return success;
	}
}
