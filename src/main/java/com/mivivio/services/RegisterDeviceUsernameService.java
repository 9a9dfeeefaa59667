package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.RegisterDeviceUserNameParser;

public class RegisterDeviceUsernameService extends BaseService {
	
	private String username;

	public RegisterDeviceUsernameService(Context context, Handler mTarget, String username) {
		super(context, 0, mTarget);
		this.username = username;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		String androidId = "Android"
				+ "+"
				+ Utilities.getDeviceId(context)
				+ "+"
				+ Uri.encode(username);

		return String.format("RegisterDeviceUserNameREST/%s", androidId.replace(" ", "%20"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		RegisterDeviceUserNameParser premiumParser = new RegisterDeviceUserNameParser();
		Utilities.parseXml(serverResult, premiumParser);
		if (!premiumParser.isErrored()) {
			return (premiumParser.getResult().equals(username) || premiumParser.getResult().equalsIgnoreCase("true"));
		} else {
			return false;
		}
	}

}
