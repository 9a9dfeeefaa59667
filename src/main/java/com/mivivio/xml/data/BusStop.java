/*
 * Holds one stop's data. Only the tag is fixed at construction; the other fields are filled
 * through setters later, so each stays null or 0.0 until its setter runs.
 */
package com.mivivio.xml.data;

/**
 * A bus stop of a route, from a routeConfig stop element.
 */
public class BusStop {

	/**
	 * The one value a stop can't be built without, and the only one that can't change.
	 */
	private final String tag;
	private String title;
	private String shortTitle;
	private double latitude;
	private double longitude;
	private String stopId;

	public BusStop(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}
}
