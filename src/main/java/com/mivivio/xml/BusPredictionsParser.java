/*
 * Reads arrival predictions from an XML stream with a pull parser and groups them by stop.
 * readBody turns each predictions element into a BusPredictionsGroup. readPredictions merges the
 * per-direction maps built by readDirection, keyed by direction title, and readDirection collects
 * each prediction element through readPrediction. Each reader starts on its element's start tag,
 * checked with require, and expects to finish on that element's end tag so the enclosing loop can
 * stop at the right END_TAG. Unknown elements go to skip, and parse closes the stream whether it
 * returns or throws.
 */
package com.mivivio.xml;

import android.util.Xml;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.data.BusPrediction;
import com.mivivio.xml.data.BusPredictionsGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BusPredictionsParser {

	// We don't use namespaces
	private static final String ns = null;

	public List<BusPredictionsGroup> parse(InputStream in)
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

	private List<BusPredictionsGroup> readBody(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		List<BusPredictionsGroup> predictions = new ArrayList<BusPredictionsGroup>();

		// With ns null, require checks only that this is a START_TAG named body, and throws
		// XmlPullParserException otherwise.
		parser.require(XmlPullParser.START_TAG, ns, "body");

		while (parser.next() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();

			if (name.equals("predictions")) {
				predictions.add(readPredictions(parser));
			} else {
				skip(parser);
			}
		}

		return predictions;
	}

	private BusPredictionsGroup readPredictions(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, ns, "predictions");

		final String agencyTitle = parser.getAttributeValue(null, "agencyTitle");
		final String routeTitle = parser.getAttributeValue(null, "routeTitle");
		final String routeTag = parser.getAttributeValue(null, "routeTag");
		final String stopTitle = parser.getAttributeValue(null, "stopTitle");
		final String stopTag = parser.getAttributeValue(null, "stopTag");
		Map<String, List<BusPrediction>> predictions = null;

		// The first END_TAG reached here is </predictions>, because readDirection or skip consumes
		// each child element through its own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();


			if (name.equals("direction")) {
				// A stop served in several directions keeps the predictions of each.
				if (predictions == null) {
					predictions = readDirection(parser);
				} else {
					// Directions that share one title overwrite each other, because putAll keeps
					// only the later list under that key.
					predictions.putAll(readDirection(parser));
				}
			} else {
				skip(parser);
			}
		}

		// predictions stays null when the element has no direction children, and that null is
		// passed to the group.
		return new BusPredictionsGroup(agencyTitle, routeTitle, routeTag, stopTitle, stopTag, predictions);
	}

	private Map<String, List<BusPrediction>> readDirection(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, ns, "direction");

		final String title = parser.getAttributeValue(null, "title");
		final List<BusPrediction> predictions = new ArrayList<BusPrediction>();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();


			if (name.equals("prediction")) {
				predictions.add(readPrediction(parser));
			} else {
				skip(parser);
			}
		}

		final Map<String, List<BusPrediction>> predictionsMap = new HashMap<String, List<BusPrediction>>();
		// A missing title attribute gives a null key, which HashMap accepts. A direction without
		// prediction children maps to an empty list.
		predictionsMap.put(title, predictions);

		return predictionsMap;
	}

	private BusPrediction readPrediction(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, ns, "prediction");

		final String epochTimeString = parser.getAttributeValue(null, "epochTime");
		final String secondsString = parser.getAttributeValue(null, "seconds");
		final String minutesString = parser.getAttributeValue(null, "minutes");
		final String isDepartureString = parser.getAttributeValue(null, "isDeparture");
		final String affectedByLayoverString = parser.getAttributeValue(null, "affectedByLayover");
		final String dirTag = parser.getAttributeValue(null, "dirTag");
		final String vehicle = parser.getAttributeValue(null, "vehicle");
		final String block = parser.getAttributeValue(null, "block");
		final String tripTag = parser.getAttributeValue(null, "tripTag");

		// epochTime is parsed as a long, so values beyond the int range fit. As with the other
		// numbers, an absent or empty attribute becomes 0, and non-numeric text throws
		// NumberFormatException.
		final long epochTime = Utilities.isNullOrEmpty(epochTimeString) ? 0 : Long.valueOf(epochTimeString).longValue();
		final int seconds = Utilities.isNullOrEmpty(secondsString) ? 0 : Integer.valueOf(secondsString).intValue();
		final int minutes = Utilities.isNullOrEmpty(minutesString) ? 0 : Integer.valueOf(minutesString).intValue();
		final boolean isDeparture;
		// Only a case-insensitive "true" sets either flag, so "TRUE" gives true and "1" gives
		// false.
		if (Utilities.isNullOrEmpty(isDepartureString)) {
			isDeparture = false;
		} else {
			if (isDepartureString.equalsIgnoreCase("true")) {
				isDeparture = true;
			} else {
				isDeparture = false;
			}
		}
		final boolean affectedByLayover;
		if (Utilities.isNullOrEmpty(affectedByLayoverString)) {
			affectedByLayover = false;
		} else {
			if (affectedByLayoverString.equalsIgnoreCase("true")) {
				affectedByLayover = true;
			} else {
				affectedByLayover = false;
			}
		}

		// The prediction is built before nextTag advances. The element must be empty so that
		// nextTag stops at its end tag and readDirection's loop continues after it.
		final BusPrediction busPrediction =new BusPrediction(epochTime, seconds, minutes,
				isDeparture, affectedByLayover, dirTag, vehicle, block, tripTag);

		// when receive the </prediction> tag
		parser.nextTag();

		return busPrediction;
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}

		// Depth starts at 1 for the tag being skipped, and the loop stops on its matching end tag.
		// For <a><b/></a>, depth reads 2, then 1, then 0 at </a>.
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
