/*
 * An immutable coordinate pair: both values are fixed by the constructor and only read afterwards.
 */
package com.mivivio.xml.data;

/**
 * One point of a bus route path.
 */
public class BusPathPoint {

	private final double latitude;
	private final double longitude;

	public BusPathPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
