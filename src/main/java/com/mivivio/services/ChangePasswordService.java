/*
 * Posts an email with the old and new password to the API's users/changepassword endpoint. An OK
 * reply marks the stored user logged in and commits it. A failed reply copies its message into
 * errorMessage, which BaseService puts in the handler's error bundle.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordService extends BaseService
{
	private static final String TAG = ChangePasswordService.class.getSimpleName();

	private String email;
	private String oldPassword;
	private String newPassword;

	public ChangePasswordService(Context context, Handler handler, String email, String oldPassword, String newPassword)
	{
		super(context, MyHttpClient.METHOD_POST, handler);
		this.email = email;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	@Override
	public String getHost()
	{
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri()
	{
		return "users/changepassword";
	}

	@Override
	public String createRequest()
	{
		// Each field is Uri-encoded so characters such as ampersand or equals in a password stay
		// within that field.
		return "email=" + Uri.encode(email) +
					"&password=" + Uri.encode(oldPassword) +
					"&password_new=" + Uri.encode(newPassword);
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		boolean success = false;

		try
		{
			// Parsed first so text that is not JSON throws and returns false with no error
			// message.
			JSONObject respObj = new JSONObject(serverResult);

			if (isResponseOk(serverResult))
			{
				UserData userData = StoredData.getInstance(context).getUserData();
				// Only the login flag changes; no password or token is stored here.
				userData.setLoggedIn(true);

				StoredData.setUserData(userData);
				StoredData.getInstance(context).commitUserData();
				success = true;
			}
			else
			{
				if (respObj.has("message"))
					errorMessage = respObj.getString("message");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MyLog.e(TAG, "JSONException: " + e.toString());
		}

		return success;
	}
}
