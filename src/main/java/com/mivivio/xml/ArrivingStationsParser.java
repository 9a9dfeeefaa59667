/*
 * Turns SAX end-element events into ArrivingStation objects: the StationName text is held until
 * its entry element closes, and then one station is added. getStations returns a copy of the list,
 * so callers cannot change the parser's own list.
 */
package com.mivivio.xml;

import com.mivivio.models.ArrivingStation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class ArrivingStationsParser extends XmlParser {

    private final List<ArrivingStation> mStations = new ArrayList<ArrivingStation>();

    private String stationName;

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equals("StationName")) {
            stationName = mBuffer.toString();
        } else if (localName.equals("KeyValueOfstringDevilCode.TrainInfoStationsNnVtlx9T")) {
            // An entry without its own StationName reuses the previous entry's name, or null if no
            // name has come yet.
            mStations.add(new ArrivingStation("CAPMETRO", "", stationName, 0.0f, 0.0f));
        }
    }

    public List<ArrivingStation> getStations() {
        return new ArrayList<ArrivingStation>(mStations);
    }
}
