/*
 * Fetches one route's configuration from a public XML feed using the simple HTTP method, parses it
 * and publishes the result to the NctdRuntimeData singleton. getHost and createRequest return
 * null, so there is no separate host and no request body. getUri returns a complete URL that
 * carries agency and route as query values. processResponse reports success only when parsing
 * yields a non-null object.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.xml.BusRouteDetailsParser;
import com.mivivio.xml.data.BusRouteDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class GetBusRouteDetailsService extends BaseService {
	
	/**
	 * Sent unescaped as the 'a' query value.
	 */
	private String agency;
	/**
	 * Sent unescaped as the 'r' query value.
	 */
	private String route;
	
	public GetBusRouteDetailsService(Context context, Handler handler, String agency, String route) {
		super(context, MyHttpClient.METHOD_SIMPLE, handler);
		
		this.agency = agency;
		this.route = route;
	}

	@Override
	public String getHost() {
		return null;
	}
	
	@Override
	public String getUri() {
		return "http://webservices.nextbus.com/service/publicXMLFeed?command=routeConfig&a=" + agency + "&r=" + route;
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {		
		BusRouteDetailsParser parser = new BusRouteDetailsParser();
		BusRouteDetails busRouteDetails = null;
	    
		try {
			// The bytes use the platform default charset. Either caught exception leaves
			// busRouteDetails null, so the method falls through and returns false without touching
			// the runtime data.
			busRouteDetails = parser.parse( new ByteArrayInputStream( serverResult.getBytes() ) );
		} catch ( XmlPullParserException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		
		boolean success = false;
		if ( busRouteDetails != null ) {
			NctdRuntimeData.getInstance().setBusRouteDetails( busRouteDetails );
			success = true;
		}
		
		return success;
	}
}
