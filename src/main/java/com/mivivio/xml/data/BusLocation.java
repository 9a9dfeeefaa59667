/*
 * Carries one vehicle position report: identifiers, a latitude and longitude pair, the report's
 * age in seconds, a predictability flag and a heading. All of these are fixed at construction and
 * read back through getters, and the coordinates are stored with no range check.
 */
package com.mivivio.xml.data;

/**
 * Simple data storage class for bus location details
 */
public class BusLocation {

    private final String id;
    private final String routeTag;
    private final String dirTag;
    private final double latitude;
    private final double longitude;
    private final int secsSinceReport;
    private final boolean isPredictable;
    private final int heading;

    public BusLocation(String id, String routeTag, String dirTag, double latitude, double longitude,
                       int secsSinceReport, boolean isPredictable, int heading) {
        this.id = id;
        this.routeTag = routeTag;
        this.dirTag = dirTag;
        this.latitude = latitude;
        this.longitude = longitude;
        this.secsSinceReport = secsSinceReport;
        this.isPredictable = isPredictable;
        this.heading = heading;
    }

    public String getId() {
        return id;
    }

    public String getRouteTag() {
        return routeTag;
    }

    public String getDirTag() {
        return dirTag;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The int field widens to long on return, so callers get the same value. The range is still
     * limited to int, because that is how the value is stored.
     */
    public long getSecsSinceReport() {
        return secsSinceReport;
    }

    public boolean isPredictable() {
        return isPredictable;
    }

    public int getHeading() {
        return heading;
    }

}
