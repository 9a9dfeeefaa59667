/*
 * Registers a new account by POSTing form fields to the API host. On a good JSON reply it stores
 * the returned auth token and profile in the saved user data and marks the user logged in. On a
 * refused reply the server's message is kept in errorMessage for the caller.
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

public class RegisterAccountService extends BaseService {
	
	private static final String TAG = RegisterAccountService.class.getSimpleName();
    
    private String email;
    private String password;
    private String firstName;
    private String lastName;

	public RegisterAccountService(Context context, Handler handler,
			String email, String password, String firstName, String lastName) {
		super(context, MyHttpClient.METHOD_POST, handler);
		this.email = email;
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "users/register";
	}

	@Override
	public String createRequest() {
		// Each user-supplied value goes through Uri.encode so that an "&" or "=" inside it cannot
		// split the form body; the transit id is appended as is.
		return "transitid=" + Utilities.getTransitId(context)
				+ "&email=" + Uri.encode(email)
				+ "&password=" + Uri.encode(password)
				+ "&firstname=" + Uri.encode(firstName)
				+ "&lastname=" + Uri.encode(lastName);
	}

	@Override
	public boolean processResponse(String serverResult) {
		
		try {
			JSONObject respObj = new JSONObject(serverResult);
			boolean isOk = isResponseOk(serverResult);
			
			if (isOk) {
				JSONObject responseData;
				String authToken = null;
				// A good reply without data.authtoken counts as failure and leaves the stored user
				// unchanged.
				if (respObj.has("data")) {
					responseData = respObj.getJSONObject("data");
					if (responseData.has("authtoken")) {
						authToken = responseData.getString("authtoken");
					} else {
						return false;
					}
				} else {
					return false;
				}
				UserData userData = StoredData.getInstance(context).getUserData();
				userData.setAuthToken(authToken);
				if (responseData.has("accountid")) {
					userData.setAccountId(responseData.getString("accountid"));
				}
				// The email comes from the request, not the reply; the other profile fields are
				// overwritten only when the reply carries them.
				userData.setEmail(email);
				if (responseData.has("firstname")) {
					userData.setFirstName(responseData.getString("firstname"));
				}
				if (responseData.has("lastname")) {
					userData.setLastName(responseData.getString("lastname"));
				}
				userData.setLoggedIn(true);
				// The user object is set back before commitUserData persists it.
				StoredData.setUserData(userData);
				StoredData.getInstance(context).commitUserData();
				
				return true;
				
			} else {
				if (respObj.has("message")) {
					errorMessage = respObj.getString("message");	
				}
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.e(TAG, "JSONException: " + e.toString());
			return false;
		}
	}

}
