package com.mivivio.xml;

import android.util.Xml;

import com.mivivio.xml.data.BusRoute;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the route list: a body element holding one route element (tag and title
 * attributes) per route; anything else under body is skipped.
 */
public class BusRouteParser {

	// We don't use namespaces
	private static final String ns = null;

	public List<BusRoute> parse(InputStream in) throws XmlPullParserException, IOException {

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();

			return readBody(parser);

		} finally {
			in.close();
		}
	}

	private List<BusRoute> readBody(XmlPullParser parser) throws XmlPullParserException, IOException {

		List<BusRoute> routes = new ArrayList<BusRoute>();

		parser.require(XmlPullParser.START_TAG, ns, "body");

		while (parser.next() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (parser.getName().equals("route")) {
				routes.add(readRoute(parser));
			} else {
				skip(parser);
			}
		}

		return routes;
	}

	private BusRoute readRoute(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, ns, "route");

		final String tag = parser.getAttributeValue(null, "tag");
		final String title = parser.getAttributeValue(null, "title");

		// Moves past anything inside route to its end tag.
		skip(parser);

		return new BusRoute(tag, title);
	}

	/**
	 * Skips the current element and its children, leaving the parser on its end tag.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {

		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}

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
