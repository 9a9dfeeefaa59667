/*
 * Signs a user in by email and password against the API. On success it writes the returned account
 * details into the stored UserData; every other outcome resets the stored user to an empty
 * UserData and returns false.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends BaseService {
	private static final String TAG = LoginService.class.getSimpleName();

	private String email;
	private String password;

	public LoginService(Context context, Handler handler, String email, String password) {
		super(context, MyHttpClient.METHOD_POST, handler);

		this.email = email;
		this.password = password;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "users/login";
	}

	@Override
	public String createRequest() {
		// Email and password are URI-encoded so that characters such as & or = do not break the
		// form body.
		return "transitid=" + Utilities.getTransitId(context) +
			   "&email=" + Uri.encode(email) +
			   "&password=" + Uri.encode(password);
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean success = true;

		try {
			JSONObject respObj = new JSONObject(serverResult);
			// When the base check rejects the reply, its "message", if present, is copied into
			// errorMessage for the caller.
			if (isResponseOk(serverResult)) {
				if (respObj.has("data")) {
					JSONObject resultData = respObj.getJSONObject("data");
					if (resultData.has("authtoken")) {
						String authToken = resultData.getString("authtoken");

						// Only a non-empty auth token counts as a login; a missing data object or
						// token falls through to the reset below.
						if (!TextUtils.isEmpty(authToken)) {
							UserData userData = StoredData.getInstance(context).getUserData();
							userData.setAuthToken(authToken);

							if (resultData.has("accountid")) {
								userData.setAccountId(resultData.getString("accountid"));
							}

							userData.setEmail(email);

							if (resultData.has("firstname")) {
								userData.setFirstName(resultData.getString("firstname"));
							} else {
								userData.setFirstName(email.substring(0, email.indexOf("@")));
							}

							if (resultData.has("lastname")) {
								userData.setLastName(resultData.getString("lastname"));
							}

							userData.setLoggedIn(true);
							// Marking this as an email login clears the Facebook and Google flags,
							// so only one login type is set.
							userData.setLoggedInFacebook(false);
							userData.setLoggedInGoogle(false);

							// Matching "yes" ignores case; an absent key keeps the previous
							// verified state.
							if (resultData.has("emailverified")) {
								if (resultData.getString("emailverified").equalsIgnoreCase("yes")) {
									userData.setEmailVerified(true);
								} else {
									userData.setEmailVerified(false);
								}
							}

							StoredData.setUserData(userData);
							StoredData.getInstance(context).commitUserData();

							return success;
						}
					}
				}
			} else {
				if (respObj.has("message")) {
					errorMessage = respObj.getString("message");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.e(TAG, "JSONException: " + e.toString());
		}

		// Reached on every failure path, including a JSON error, so no partial or earlier login
		// stays stored.
		StoredData.setUserData(new UserData());
		StoredData.getInstance(context).commitUserData();

		return false;
	}
}
