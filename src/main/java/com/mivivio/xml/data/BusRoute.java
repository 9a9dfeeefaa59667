package com.mivivio.xml.data;

/**
 * One entry of the route list; the tag is null for the "System Map" row.
 */
public class BusRoute {

	private final String tag;
	private final String title;

	public BusRoute(String tag, String title) {
		this.tag = tag;
		this.title = title;
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}
}
