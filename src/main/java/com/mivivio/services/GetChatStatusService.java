/*
 * Fetches the chat status with a GET to the web service host and stores it in the NctdRuntimeData
 * singleton when the XML reply parses without error.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.ChatStatusParser;

/**
 * Service client to fetch the chat status.
 */
public class GetChatStatusService extends BaseService {

	public GetChatStatusService(Context context, Handler handler) {
		super(context, MyHttpClient.METHOD_GET, handler);
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		String params = Utilities.getSessionId(context) + "+Android+" + Utilities.getIpAddress(context); 
		
		return String.format("GetChatStatusREST/%s", params);
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		ChatStatusParser parser = new ChatStatusParser();
		Utilities.parseXml(serverResult, parser);
		
		// On a parser error the stored status is left unchanged and false is returned.
		if (!parser.isErrored()) {
			NctdRuntimeData.getInstance().setChatStatus(parser.getChatStatus());
			return true;
		}
		
		return false;
	}
}
