/*
 * Reads one bus route's description from an XML stream with a pull parser. readBody finds the
 * route element, and readRoute converts its attributes and gathers stop, direction and path
 * children through readStop, readDirection and readPath. readPath in turn collects point elements
 * through readPoint. Each reader starts on its element's start tag and expects to finish on its
 * end tag, so each enclosing loop ends at its own closing tag, while skip discards unrecognised
 * elements. parse closes the stream whether it returns or throws.
 */
package com.mivivio.xml;

import android.graphics.Color;
import android.util.Xml;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.data.BusDirection;
import com.mivivio.xml.data.BusPath;
import com.mivivio.xml.data.BusPathPoint;
import com.mivivio.xml.data.BusRouteDetails;
import com.mivivio.xml.data.BusStop;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BusRouteDetailsParser {

	// We don't use namespaces
	private static final String ns = null;
	/**
	 * This is prefixed to the color attributes so that Color.parseColor gets the leading # it
	 * needs to read a hex value.
	 */
	private static final String HEX_COLOR = "#";

	public BusRouteDetails parse(InputStream in)
			throws XmlPullParserException, IOException {

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves to the root start tag, which readBody requires to be body.
			parser.nextTag();

			return readBody(parser);

		} finally {
			in.close();
		}
	}

	private BusRouteDetails readBody(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		// Stays null when body holds no route element. If several route elements appear, each one
		// overwrites the last, so only the final one is returned.
		BusRouteDetails routeDetails = null;

		parser.require(XmlPullParser.START_TAG, ns, "body");

		while (parser.next() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();


			if (name.equals("route")) {
				routeDetails = readRoute(parser);
			} else {
				skip(parser);
			}
		}

		return routeDetails;
	}

	private BusRouteDetails readRoute(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, ns, "route");

		final String tag = parser.getAttributeValue(null, "tag");
		final String title = parser.getAttributeValue(null, "title");
		final String colorString = parser.getAttributeValue(null, "color");
		final String oppositeColorString = parser.getAttributeValue(null, "oppositeColor");
		final String latMinString = parser.getAttributeValue(null, "latMin");
		final String latMaxString = parser.getAttributeValue(null, "latMax");
		final String lonMinString = parser.getAttributeValue(null, "lonMin");
		final String lonMaxString = parser.getAttributeValue(null, "lonMax");

		// For example, color="ff0000" becomes "#ff0000", which parseColor turns into opaque red,
		// 0xFFFF0000. A missing or empty attribute gives 0, and text that parseColor cannot read
		// throws IllegalArgumentException out of parse.
		final int color = Utilities.isNullOrEmpty(colorString) ? 0 : Color.parseColor(HEX_COLOR + colorString);
		final int oppositeColor = Utilities.isNullOrEmpty(oppositeColorString) ? 0 : Color.parseColor(HEX_COLOR + oppositeColorString);
		// Each bound defaults to 0.0 when absent or empty. Double.valueOf is unboxed into the
		// primitive, and non-numeric text throws NumberFormatException.
		final double latMin = Utilities.isNullOrEmpty(latMinString) ? 0.0 : Double.valueOf(latMinString);
		final double latMax = Utilities.isNullOrEmpty(latMaxString) ? 0.0 : Double.valueOf(latMaxString);
		final double lonMin = Utilities.isNullOrEmpty(lonMinString) ? 0.0 : Double.valueOf(lonMinString);
		final double lonMax = Utilities.isNullOrEmpty(lonMaxString) ? 0.0 : Double.valueOf(lonMaxString);

		List<BusStop> stops = new ArrayList<BusStop>();
		List<BusDirection> directions = new ArrayList<BusDirection>();
		List<BusPath> paths = new ArrayList<BusPath>();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();

			// The loop ends at </route> because each branch consumes its child element through
			// that child's end tag.
			if (name.equals("stop")) {
				stops.add(readStop(parser));
			} else if (name.equals("direction")) {
				directions.add(readDirection(parser));
			} else if (name.equals("path")) {
				paths.add(readPath(parser));
			} else {
				skip(parser);
			}
		}

		return new BusRouteDetails(tag, title, color, oppositeColor, latMin, latMax, lonMin, lonMax, stops, directions, paths);
	}

	private BusStop readStop(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Used both for stops directly under route and for stops nested in direction. Attributes
		// absent in either place come back as null strings or 0.0 coordinates.
		parser.require(XmlPullParser.START_TAG, ns, "stop");

		final String tag = parser.getAttributeValue(null, "tag");
		final String title = parser.getAttributeValue(null, "title");
		final String shortTitle = parser.getAttributeValue(null, "shortTitle");
		final String latString = parser.getAttributeValue(null, "lat");
		final String lonString = parser.getAttributeValue(null, "lon");
		final String stopId = parser.getAttributeValue(null, "stopId");

		final double lat = Utilities.isNullOrEmpty(latString) ? 0.0 : Double.valueOf(latString);
		final double lon = Utilities.isNullOrEmpty(lonString) ? 0.0 : Double.valueOf(lonString).doubleValue();

		final BusStop busStop = new BusStop(tag);
		busStop.setTitle(title);
		busStop.setShortTitle(shortTitle);
		busStop.setLatitude(lat);
		busStop.setLongitude(lon);
		busStop.setStopId(stopId);

		// when receive the </stop> tag
		parser.nextTag();

		// Returned after nextTag, which stops at </stop> only when the stop element has no
		// children, so the caller's loop continues after it.
		return busStop;
	}

	private BusDirection readDirection(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "direction");

		final String tag = parser.getAttributeValue(null, "tag");
		final String title = parser.getAttributeValue(null, "title");
		final String name = parser.getAttributeValue(null, "name");
		final String useForUIString = parser.getAttributeValue(null, "useForUI");

		// The null-or-empty test runs first, so equalsIgnoreCase is never called on null. A
		// missing attribute or any text other than a case-insensitive "true" gives false.
		final boolean useForUI = !Utilities.isNullOrEmpty(useForUIString) && useForUIString.equalsIgnoreCase("true");

		List<BusStop> stops = new ArrayList<BusStop>();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tagName = parser.getName();

			if (tagName.equals("stop")) {
				stops.add(readStop(parser));
			} else {
				skip(parser);
			}
		}

		final BusDirection busDirection = new BusDirection(tag, title, name, useForUI, stops);

		// Confirms the loop ended on </direction>; an end tag with any other name throws
		// XmlPullParserException.
		parser.require(XmlPullParser.END_TAG, ns, "direction");

		return busDirection;
	}

	private BusPath readPath(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "path");

		List<BusPathPoint> pathPoints = new ArrayList<BusPathPoint>();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();

			if (name.equals("point")) {
				pathPoints.add(readPoint(parser));
			} else {
				skip(parser);
			}
		}

		final BusPath busPath = new BusPath(pathPoints);

		// Makes the same end-tag check for path, after the BusPath is built from the collected
		// points.
		parser.require(XmlPullParser.END_TAG, ns, "path");

		return busPath;
	}

	private BusPathPoint readPoint(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "point");
		final String latString = parser.getAttributeValue(null, "lat");
		final String lonString = parser.getAttributeValue(null, "lon");

		final double lat = Utilities.isNullOrEmpty(latString) ? 0.0 : Double.valueOf(latString);
		// A point missing lat or lon is kept, with 0.0 on that axis.
		final double lon = Utilities.isNullOrEmpty(lonString) ? 0.0 : Double.valueOf(lonString).doubleValue();

		final BusPathPoint busPathPoint = new BusPathPoint(lat, lon);

		// when receive the </point> tag
		parser.nextTag();

		// Returned once nextTag has moved to </point>, which needs the point element to be empty.
		return busPathPoint;
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}

		// Skips a whole subtree by counting depth. For <a><b/></a>, depth goes 1, 2, 1, 0 and
		// stops on </a>, while text and other events leave depth unchanged.
		int depth = 1;
		while (depth != 0) {

			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
}
