/*
 * Exchanges an auth token for a fresh login by posting it to the API's users/authorize endpoint,
 * then copies the returned account fields into the persisted user data. BaseService drives the
 * call on a worker thread: it sends createRequest's body to getHost plus getUri and passes the
 * reply text to processResponse, whose boolean picks the message sent to the handler. Any reply
 * that does not yield a new token, malformed ones included, replaces the stored user data with an
 * empty UserData, so the user is logged out.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeTokenService extends BaseService
{
	private static final String TAG = AuthorizeTokenService.class.getSimpleName();

	private String authToken;

	public AuthorizeTokenService(Context context, Handler handler, String authToken)
	{
		super(context, MyHttpClient.METHOD_POST, handler);
		this.authToken = authToken;
	}

	@Override
	public String getHost()
	{
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri()
	{
		return "users/authorize";
	}

	@Override
	public String createRequest()
	{
		// The body carries the token as its only field.
		return "token=" + authToken;
	}

	@Override
	public boolean processResponse(String serverResult)
	{
		try
		{
			JSONObject respObj = new JSONObject(serverResult);

			// respObj is built before this check, so text that is not JSON throws and ends in the
			// logged-out path below; an OK reply without a data object also throws there.
			if (isResponseOk(serverResult))
			{
				JSONObject responseData = respObj.getJSONObject("data");

				if (responseData.has("authtoken"))
				{
					String authToken = responseData.getString("authtoken");

					UserData userData = StoredData.getInstance(context).getUserData();
					userData.setAuthToken(authToken);

					if (responseData.has("accountid"))
						userData.setAccountId(responseData.getString("accountid"));

					String email = "";

					if (responseData.has("emailaddress"))
					{
						email = responseData.getString("emailaddress");

						userData.setEmail(email);
					}

					if (responseData.has("firstname"))
					{
						userData.setFirstName(responseData.getString("firstname"));
					}
					else
					{
						// When the response has no first name, the part of the email before "@" is
						// used; an email without one, or none at all, is used whole.
						userData.setFirstName(email.split("@")[0]);
					}

					if (responseData.has("lastname"))
						userData.setLastName(responseData.getString("lastname"));

					// Marks this as a plain token login by clearing both social-login flags.
					userData.setLoggedIn(true);
					userData.setLoggedInFacebook(false);
					userData.setLoggedInGoogle(false);

					// A missing emailverified field leaves the stored flag as it was; any value
					// other than yes, in any case, sets it false.
					if (responseData.has("emailverified"))
					{
						if (responseData.getString("emailverified").equalsIgnoreCase("yes"))
						{
							userData.setEmailVerified(true);
						}
						else
						{
							userData.setEmailVerified(false);
						}
					}

					StoredData.setUserData(userData);
					StoredData.getInstance(context).commitUserData();

					return true;
				}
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

		// Reached on every path except the success return, including an OK reply with no
		// authtoken, so stored credentials are wiped and committed.
		StoredData.setUserData(new UserData());
		StoredData.getInstance(context).commitUserData();

		return false;
	}
}
