/*
 * Immutable value holding a station's carrier name, id, name and float coordinates, all fixed by
 * the constructor and read through getters.
 */
package com.mivivio.models;

public class ArrivingStation {

	private final String carrierName;
	private final String stationId;
	private final String stationName;
	private final float latitude;
	private final float longitude;

	public ArrivingStation(String carrierName, String stationId, String stationName, float latitude, float longitude) {

		this.carrierName = carrierName;
		this.stationId = stationId;
		this.stationName = stationName;
		this.latitude = latitude;
		this.longitude = longitude;

	}

	public String getCarrierName() {
		return carrierName;
	}

	/**
	 * Spelled with ID, but returns the stationId field.
	 */
	public String getStationID() {
		return stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

}
