/*
 * Posts the current email, password and a new email to the API's users/updateemail endpoint. On an
 * OK reply with a data object it updates the stored user data with the new email and login state,
 * plus any returned token and first name, and commits it. Other replies return false and leave
 * stored data unchanged, without setting errorMessage, so the failure message carries no server
 * text.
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

public class ChangeEmailService extends BaseService
{
	private static final String TAG = ChangePasswordService.class.getSimpleName();

	private String email;
	private String password;
	private String newEmail;

	public ChangeEmailService(Context context, Handler handler, String email, String password, String newEmail)
	{
		super(context, MyHttpClient.METHOD_POST, handler);
		this.email = email;
		this.password = password;
		this.newEmail = newEmail;
	}

	@Override
	public String getHost()
	{
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri()
	{
		return "users/updateemail";
	}

	@Override
	public String createRequest()
	{
		// Email and password fields are Uri-encoded; the transit id is appended as returned.
		return "transitid=" + Utilities.getTransitId(context) +
				"&email=" + Uri.encode(email) +
				"&password=" + Uri.encode(password) +
				"&newemail=" + Uri.encode(newEmail);
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		try
		{
			JSONObject respObj = new JSONObject(serverResult);

			if (isResponseOk(serverResult))
			{
				if (respObj.has("data"))
				{
					UserData userData = StoredData.getInstance(context).getUserData();
					JSONObject responseData = respObj.getJSONObject("data");

					// An absent authtoken keeps the stored one.
					if (responseData.has("authtoken"))
					{
						userData.setAuthToken(responseData.getString("authtoken"));
					}

					if (responseData.has("firstname"))
					{
						String firstName = responseData.getString("firstname");

						if (!Utilities.isNullOrEmpty(firstName))
						{
							userData.setFirstName(firstName);
						}
						else
						{
							userData.setFirstName(newEmail.substring(0, newEmail.indexOf("@")));
						}
					}

					// The new email is taken from the request, not from the reply.
					userData.setEmail(newEmail);
					userData.setLoggedIn(true);

					StoredData.setUserData(userData);
					StoredData.getInstance(context).commitUserData();

					return true;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MyLog.e(TAG, "JSONException: " + e.toString());
		}

		return false;
	}
}
