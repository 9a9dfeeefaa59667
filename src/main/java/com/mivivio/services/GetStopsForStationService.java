/*
 * Fetches the stops arriving at one station on a search date with a GET to the web service host.
 * The XML reply is parsed and, when present, the stations are published to the NctdRuntimeData
 * singleton.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.ArrivingStation;
import com.mivivio.xml.ArrivingStationsParser;

import java.util.Calendar;
import java.util.List;

/**
 * Service client to fetch the stops arriving at a given station for a search date.
 */
public class GetStopsForStationService extends BaseService {

	private String carrier;
	private String stationName;
	private Calendar searchDate;
	
	public GetStopsForStationService(Context context, Handler handler, String carrier, String stationName, Calendar searchDate) {
		super(context, MyHttpClient.METHOD_GET, handler);
		
		this.carrier = carrier;
		this.stationName = stationName;
		this.searchDate = searchDate;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		String params = Utilities.getSessionId(context) + "+Android+" + Utilities.getIpAddress(context) + "+";
		// The carrier and station name are sent as given, with no case change, followed by the
		// date formatted with the inherited DATE_FORMAT.
		params += carrier + "+" + stationName + "+" + DATE_FORMAT.format(searchDate.getTime());
		
		// Spaces become %20, and both '|' and '/' become %7C, so 'A|B' and 'A/B' are sent alike.
		// For example, 'Main St/5th' becomes 'Main%20St%7C5th'.
		return String.format("GetStopsForStationREST/%s", params.replace(" ", "%20").replace("|", "%7C").replace("/", "%7C"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		ArrivingStationsParser parser = new ArrivingStationsParser();
		Utilities.parseXml(serverResult, parser);
		
		if (!parser.isErrored()) {
			List<ArrivingStation> arrivingStations = parser.getStations();
			
			// A null list is skipped so the earlier stations stay stored, yet the call still
			// counts as a success.
			if (arrivingStations != null) {
				NctdRuntimeData.getInstance().setArrivingStations(arrivingStations);
			}
			
			return true;
		}
		
		return false;
	}
}
