/*
 * Posts a customer-service request for a transit and ticket group, with a comment, to the API's
 * v2/customerservice endpoint. Success is read from a result field rather than through
 * isResponseOk.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRequestService extends BaseService
{
	/**
	 * Every request this class sends uses this fixed type.
	 */
	private static final String REQUEST_TYPE = "servicerequest";
	private static final String SUCCESS = "success";

	private String transitId;
	private String ticketGroupId;
	private String comment;

	public CustomerRequestService(Context context, Handler handler, String transitId,
			String ticketGroupId, String comment)
	{
		super(context, MyHttpClient.METHOD_POST, handler);
		this.transitId = transitId;
		this.ticketGroupId = ticketGroupId;
		this.comment = comment;
	}

	@Override
	public String getHost()
	{
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri()
	{
		return "v2/customerservice";
	}

	@Override
	public String createRequest()
	{
		// The comment is encoded, so a "&", "=", "+" or "%" in it stays in the one form field.
		return "transitid=" + transitId + "&ticketgroupid=" + ticketGroupId +
				"&requesttype=" + REQUEST_TYPE + "&comment=" + Uri.encode(comment);
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		boolean success = false;

		if (!Utilities.isNullOrEmpty(serverResult))
		{
			try
			{
				JSONObject responseObject = new JSONObject(serverResult);
				// The match is exact, so a result of Success counts as failure; errorMessage is
				// never set, so failures carry no server text.
				if (responseObject.has("result") && responseObject.getString("result").equals(SUCCESS))
					success = true;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return success;
	}
}
