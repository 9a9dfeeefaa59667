/*
 * Fetches the list of routes for one agency from a public XML feed and publishes them to the
 * NctdRuntimeData singleton. getUri builds the full URL itself, with agency as the only query
 * value, and getHost and createRequest return null. processResponse returns true only after a
 * parse that throws nothing and yields a non-null list.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.xml.BusRouteParser;
import com.mivivio.xml.data.BusRoute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GetBusRoutesService extends BaseService {

	private String agency;
	
	public GetBusRoutesService(Context context, Handler handler, String agency) {
		super(context, MyHttpClient.METHOD_SIMPLE, handler);
		
		this.agency = agency;
	}

	@Override
	public String getHost() {
		return null;
	}
	
	@Override
	public String getUri() {
		return "http://webservices.nextbus.com/service/publicXMLFeed?command=routeList&a=" + agency;
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		BusRouteParser parser = new BusRouteParser();
		List<BusRoute> busRoutes = null;
	    
		try {
			busRoutes = parser.parse( new ByteArrayInputStream( serverResult.getBytes() ) );
		} catch ( XmlPullParserException e ) {
			e.printStackTrace();
			return false;
		} catch ( IOException e ) {
			e.printStackTrace();
			return false;
		}
		
		// A null list is treated like a parse failure, so the runtime data keeps whatever routes
		// it held before.
		if ( busRoutes == null ) {
			return false;
		}
		
		NctdRuntimeData.getInstance().setBusRoutes( busRoutes );
		
		return true;
	}
}
