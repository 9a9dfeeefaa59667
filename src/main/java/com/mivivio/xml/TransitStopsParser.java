/*
 * Collects transit stops from a SAX stream. endElement stores the text of each closed Carrier,
 * Latitude, Longitude, Station and Time element. Each closing DevilCode.StopTime element appends a
 * TransitStop built from those values.
 */
package com.mivivio.xml;

import com.mivivio.xml.data.TransitStop;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Parses the transit stops XML results
 */
public final class TransitStopsParser extends XmlParser
{

    private String mCarrier;
    private float mLatitude;
    private float mLongitude;
    private String mStation;
    private String mTime;
    private final List<TransitStop> mTransitStops = new ArrayList<>();

    public TransitStopsParser()
    {
        super();
    }

    public List<TransitStop> getTransitStops()
    {
        return new ArrayList<>(mTransitStops);
    }

    @Override public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // No field is reset after a stop, so a missing child repeats the previous stop's value.
        // Non-numeric coordinates throw NumberFormatException out of endElement.
        if (localName.equals("Carrier"))
            mCarrier = mBuffer.toString();
        else if (localName.equals("Latitude"))
            mLatitude = Float.parseFloat(mBuffer.toString());
        else if (localName.equals("Longitude"))
            mLongitude = Float.parseFloat(mBuffer.toString());
        else if (localName.equals("Station"))
            mStation = mBuffer.toString();
        else if (localName.equals("Time"))
            mTime = mBuffer.toString();
        else if (localName.equals("DevilCode.StopTime"))
            mTransitStops.add(new TransitStop(mCarrier, mLatitude, mLongitude, mStation, mTime));
    }
}
