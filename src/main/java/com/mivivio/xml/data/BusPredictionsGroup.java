package com.mivivio.xml.data;

import java.util.List;
import java.util.Map;

/**
 * The predictions for one stop of a route, keyed by direction title; the map is null when the
 * stop has no direction.
 */
public class BusPredictionsGroup {

	private final String agencyTitle;
	private final String routeTitle;
	private final String routeTag;
	private final String stopTitle;
	private final String stopTag;
	private final Map<String, List<BusPrediction>> predictions;

	public BusPredictionsGroup(String agencyTitle, String routeTitle, String routeTag, String stopTitle, String stopTag, Map<String, List<BusPrediction>> predictions) {
		this.agencyTitle = agencyTitle;
		this.routeTitle = routeTitle;
		this.routeTag = routeTag;
		this.stopTitle = stopTitle;
		this.stopTag = stopTag;
		this.predictions = predictions;
	}

	public String getStopTitle() {
		return stopTitle;
	}

	public Map<String, List<BusPrediction>> getPredictions() {
		return predictions;
	}
}
