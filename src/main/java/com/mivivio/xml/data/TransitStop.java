/*
 * Holds one stop of a trip. Carrier, position, station and time are fixed at construction, while
 * the stop's role in the trip can be changed afterwards through setTransitStopType.
 */
package com.mivivio.xml.data;

/**
 * One stop of a trip, as read from DevilCode.StopTime; GetTransitStopsService sets its type.
 */
public class TransitStop {

	public enum TransitStopTypes { FIRST, TRANSFER, LAST, MIDDLE }

	private final String carrier;
	private final float latitude;
	private final float longitude;
	private final String station;
	/**
	 * "HH:mm:ss"
	 */
	private final String time;
	/**
	 * Starts as MIDDLE, so a stop whose type is never set is treated as a middle stop of the trip.
	 */
	private TransitStopTypes transitStopType = TransitStopTypes.MIDDLE;

	public TransitStop(String carrier, float latitude, float longitude, String station, String time) {
		this.carrier = carrier;
		this.latitude = latitude;
		this.longitude = longitude;
		this.station = station;
		this.time = time;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public String getStation() {
		return station;
	}

	public String getTime() {
		return time;
	}

	public TransitStopTypes getTransitStopType() {
		return transitStopType;
	}

	public void setTransitStopType(TransitStopTypes transitStopType) {
		this.transitStopType = transitStopType;
	}
}
