/*
 * Requests the stops of a chosen trip from the web-service host with a GET, carrying every
 * parameter in the path rather than in a body. It then tags each returned stop by its role in the
 * trip and publishes the list to RuntimeData.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.TransitStopsParser;
import com.mivivio.xml.data.TransitStop;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class GetTransitStopsService extends BaseService {
	private String carrier;
	private String departStation;
	private String arriveStation;
	private Calendar scheduleTime;
	private String transitNumbers;
	private String transferStations;

	public GetTransitStopsService(Context context, Handler handler, String carrier, String departStation,
								  String arriveStation, Calendar scheduleTime, String transitNumbers, String transferStations) {
		super(context, MyHttpClient.METHOD_GET, handler);

		this.carrier = carrier;
		this.departStation = departStation;
		this.arriveStation = arriveStation;
		this.scheduleTime = scheduleTime;
		this.transitNumbers = transitNumbers;
		this.transferStations = transferStations;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		// Parameters are joined with "+" in a fixed order. Spaces become %20, and both "|" and "/"
		// become %7C, so transfer stations given as "A|B" travel as "A%7CB".
		String delimitedString = Utilities.getSessionId(context) + "+" + "Android" + "+" +
								 Utilities.getIpAddress(context) + "+" +
								 carrier.toUpperCase(AppConstants.getLocale()) + "+" +
								 departStation + "+" +
								 arriveStation + "+" +
								 DATE_FORMAT.format(scheduleTime.getTime()) + "+" +
								 transitNumbers + "+" +
								 transferStations;

		return String.format("GetStopsREST/%s", delimitedString.replace(" ", "%20").replace("|", "%7C").replace("/", "%7C"));
	}

	@Override
	public String createRequest() {
		// There is no request body: all request data travels in the URI.
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean success;

		TransitStopsParser parser = new TransitStopsParser();
		Utilities.parseXml(serverResult, parser);
		// A parser error returns false and leaves the published stop list unchanged.
		if (!parser.isErrored()) {
			List<TransitStop> transitStops = parser.getTransitStops();

			// The checks run in order, so a stop matching the departure is FIRST even if it is
			// also listed as a transfer, and a transfer match wins over the arrival.
			// transferStations "A|B" splits into A and B.
			for (TransitStop stop : transitStops) {
				if (departStation.equals(stop.getStation())) {
					stop.setTransitStopType(TransitStop.TransitStopTypes.FIRST);
				} else if (Arrays.asList(transferStations.split("\\|")).contains(stop.getStation())) {
					stop.setTransitStopType(TransitStop.TransitStopTypes.TRANSFER);
				} else if (arriveStation.equals(stop.getStation())) {
					stop.setTransitStopType(TransitStop.TransitStopTypes.LAST);
				} else {
					stop.setTransitStopType(TransitStop.TransitStopTypes.MIDDLE);
				}
			}

			RuntimeData.getInstance().setTransitStops(transitStops);

			success = true;
		} else {
			success = false;
		}

		return success;
	}
}
