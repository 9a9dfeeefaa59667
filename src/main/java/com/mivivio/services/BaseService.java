/*
 * Runs one web-service call per instance: a subclass supplies the host, path, body and response
 * parser, and this class runs them on a new thread and reports the outcome to a Handler as a
 * Message whose arg1 is an AppConstants thread code. execute starts run, which checks for a
 * network and then calls performRequest. That method calls MyHttpClient and hands non-empty text
 * to processResponse. Subclasses may set errorMessage during processResponse, and it is read
 * afterwards when the failure message is built.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseService implements Runnable
{
	public static final String TAG = BaseService.class.getSimpleName();

	private static final String RESPONSE_STATUS = "status";
	private static final String RESPONSE_SUCCESS = "success";

	protected static final String TAG_SERVER_MESSAGE = "message";
	/**
	 * Seconds are always written as 00, so 14:35:27 is sent as 14:35:00.
	 */
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", AppConstants.getLocale());

	protected Context context;
	protected int method;
	protected Handler handler;

	/**
	 * False unless hideErrors is called; set it before execute, since it is read on the worker
	 * thread.
	 */
	private boolean hideErrors;

	protected String errorMessage;

	public BaseService(Context context, int method, Handler handler)
	{
		this.context = context;
		this.method = method;
		this.handler = handler;
	}

	public void hideErrors(boolean hideErrors)
	{
		this.hideErrors = hideErrors;
	}

	public abstract String createRequest();
	public abstract String getHost();
	public abstract String getUri();
	public abstract boolean processResponse(String serverResult);

	@Override
	public void run()
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// With no network the request is skipped, and the handler gets an error with the
		// connectivity text or THREAD_HIDE_ERRORS; a null handler hears nothing.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			performRequest();
		}
		else
		{
			if (handler != null)
			{
				Message msg = new Message();

				if (!hideErrors)
				{
					msg.arg1 = AppConstants.THREAD_BASE_ERROR;

					Bundle data = new Bundle();
					data.putString("errorMessage", context.getResources().getString(R.string.connectivity_disabled_msg));
					msg.setData(data);
				}
				else
				{
					msg.arg1 = AppConstants.THREAD_HIDE_ERRORS;
				}

				handler.sendMessage(msg);
			}
		}
	}

	public void execute()
	{
		// Each call starts a new thread, so processResponse and the stored-data writes in
		// subclasses run off the calling thread.
		Thread connectionthread = new Thread(this);
		connectionthread.start();
	}

	private void performRequest()
	{
		String result = "";
		boolean baseError = false;

		try
		{
			MyHttpClient myHttpClient = new MyHttpClient();
			result = myHttpClient.processHttp(method, getHost(), getUri(), createRequest());
		}
		catch (Exception e)
		{
			// result stays empty here, so an exception always ends as a reported failure without
			// calling processResponse.
			baseError = true;
			MyLog.e(TAG, "run() Exception: " + e);
		}

		if (!Utilities.isNullOrEmpty(result))
		{
			if (processResponse(result))
			{
				sendMessageToActivity(baseError, true);
			}
			else
			{
				sendMessageToActivity(baseError, false);
			}
		}
		else
		{
			sendMessageToActivity(baseError, false);
		}
	}

	/**
	 * When errors are shown, baseError outranks success and an errorMessage is attached only to
	 * THREAD_ERROR; when hidden, the only codes are THREAD_SUCCESS and THREAD_HIDE_ERRORS.
	 */
	private void sendMessageToActivity(boolean baseError, boolean success)
	{
		if (handler != null)
		{
			Message msg = new Message();

			if (!hideErrors)
			{
				if (baseError)
				{
					msg.arg1 = AppConstants.THREAD_BASE_ERROR;
				}
				else if (success)
				{
					msg.arg1 = AppConstants.THREAD_SUCCESS;
				}
				else
				{
					msg.arg1 = AppConstants.THREAD_ERROR;

					if (!Utilities.isNullOrEmpty(errorMessage))
					{
						Bundle data = new Bundle();
						data.putString("errorMessage", errorMessage);
						msg.setData(data);
					}
				}
			}
			else
			{
				if (success)
				{
					msg.arg1 = AppConstants.THREAD_SUCCESS;
				}
				else
				{
					msg.arg1 = AppConstants.THREAD_HIDE_ERRORS;
				}
			}

			handler.sendMessage(msg);
		}
	}

	/**
	 * A status field wins when present and is compared to success ignoring case, so status Success
	 * is OK; otherwise a success field is read as a boolean. Text that is not JSON, or has neither
	 * field, gives false.
	 */
	public static boolean isResponseOk(String response)
	{
		boolean responseOk = false;

		try
		{
			JSONObject respObj = new JSONObject(response);

			if (respObj.has(RESPONSE_STATUS))
			{
				responseOk = respObj.getString(RESPONSE_STATUS).equalsIgnoreCase(RESPONSE_SUCCESS);
			}
			else if (respObj.has(RESPONSE_SUCCESS))
			{
				responseOk = respObj.getBoolean(RESPONSE_SUCCESS);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return responseOk;
	}
}
