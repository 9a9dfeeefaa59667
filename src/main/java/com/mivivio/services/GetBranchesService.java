/*
 * Fetches branch data for a carrier, a search date and a list of transit numbers from the
 * web-service host with a GET. A successful parse is stored in the NctdRuntimeData singleton.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.BranchesParser;

import java.util.Calendar;

public class GetBranchesService extends BaseService
{
	private String carrier;
	private Calendar searchDate;
	private String transitNumbers;

	public GetBranchesService(Context context, Handler handler, String carrier,
			Calendar searchDate, String transitNumbers)
	{
		super(context, MyHttpClient.METHOD_GET, handler);

		this.carrier = carrier;
		this.searchDate = searchDate;
		this.transitNumbers = transitNumbers;
	}

	@Override
	public String getHost()
	{
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri()
	{
		// The carrier is sent without case change, and the date is in DATE_FORMAT with seconds set
		// to 00.
		String delimitedString = Utilities.getSessionId(context) + "+" +
								"Android+" +
								Utilities.getIpAddress(context) + "+" +
								carrier + "+" +
								DATE_FORMAT.format(searchDate.getTime()) + "+" +
								transitNumbers;

		// Spaces, including the one in the formatted date, become %20, and vertical bars in
		// transitNumbers become %7C.
		return String.format("GetBranchesREST/%s", delimitedString.replace(" ", "%20").replace("|", "%7C"));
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

		BranchesParser parser = new BranchesParser();
		Utilities.parseXml(serverResult, parser);

		if (!parser.isErrored())
		{
			// On a parser error the previously stored branches are kept.
			NctdRuntimeData.getInstance().setBranches(parser.getBranches());
			success = true;
		}

		return success;
	}
}
