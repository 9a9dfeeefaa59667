/*
 * Reads vehicle positions from an XML stream with a pull parser. parse moves to the root element,
 * and readBody walks forward from there. Each vehicle start tag becomes a BusLocation through
 * readVehicle, and any other element goes to skip, which consumes its whole subtree. The stream is
 * closed when parse ends, whether it returns or throws.
 */
package com.mivivio.xml;

import android.util.Xml;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.data.BusLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BusLocationsParser {

    // We don't use namespaces
    private static final String ns = null;

    public List<BusLocation> parse(InputStream in) throws XmlPullParserException, IOException {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves past the prolog and whitespace to the first start tag, so the require in
            // readBody sees the root element.
            parser.nextTag();

            return readBody(parser);

        } finally {
            in.close();
        }
    }

    private List<BusLocation> readBody(XmlPullParser parser) throws XmlPullParserException, IOException {

        List<BusLocation> locations = new ArrayList<BusLocation>();

        // With ns null, require checks only that the parser is on a START_TAG named body, and
        // throws XmlPullParserException otherwise.
        parser.require(XmlPullParser.START_TAG, ns, "body");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();

            if (name.equals("vehicle")) {
                locations.add(readVehicle(parser));
            } else {
                skip(parser);
            }
        }

        return locations;
    }

    private BusLocation readVehicle(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "vehicle");

        final String id = parser.getAttributeValue(null, "id");
        final String routeTag = parser.getAttributeValue(null, "routeTag");
        final String dirTag = parser.getAttributeValue(null, "dirTag");
        final String latString = parser.getAttributeValue(null, "lat");
        final String lonString = parser.getAttributeValue(null, "lon");
        final String secsSinceReportString = parser.getAttributeValue(null, "secsSinceReport");
        final String predictableString = parser.getAttributeValue(null, "predictable");
        final String headingString = parser.getAttributeValue(null, "heading");

        // A missing or empty attribute falls back to zero, while non-numeric text throws
        // NumberFormatException, which leaves parse after the stream is closed. For example,
        // lat="12.5" gives 12.5, and no lat gives 0.0.
        final double lat = Utilities.isNullOrEmpty(latString) ? 0.0 : Double.valueOf(latString).doubleValue();
        final double lon = Utilities.isNullOrEmpty(lonString) ? 0.0 : Double.valueOf(lonString).doubleValue();
        final int secsSinceReport = Utilities.isNullOrEmpty(secsSinceReportString) ? 0 : Integer.valueOf(secsSinceReportString).intValue();
        final boolean predictable;
        // Only a case-insensitive "true" sets the flag, so "TRUE" gives true and "1" or "yes" give
        // false.
        if (Utilities.isNullOrEmpty(predictableString)) {
            predictable = false;
        } else {
            if (predictableString.equalsIgnoreCase("true")) {
                predictable = true;
            } else {
                predictable = false;
            }
        }
        final int heading = Utilities.isNullOrEmpty(headingString) ? 0 : Integer.valueOf(headingString).intValue();

        // when receive the </vehicle> tag
        parser.nextTag();

        // This is returned after nextTag, which reaches </vehicle> only when the vehicle element
        // holds no child elements or non-whitespace text; readBody's loop then continues after it.
        return new BusLocation(id, routeTag, dirTag, lat, lon, secsSinceReport, predictable,
                heading);
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Counts nesting from the tag being skipped. For <a><b/></a>, depth goes 1, then 2 at <b>,
        // 1 at </b> and 0 at </a>, leaving the parser on </a> so the caller's next() moves past
        // it. Text and other events leave depth unchanged.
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
