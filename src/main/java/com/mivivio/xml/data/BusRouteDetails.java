/*
 * Groups what describes one route: its tag and title, two int colors, a latitude and longitude
 * box, and lists of stops, directions and paths. Each of these is built elsewhere and handed to
 * the constructor, and the object only stores and returns them.
 */
package com.mivivio.xml.data;

import java.util.List;

public class BusRouteDetails {

    private final String tag;
    private final String title;
    /**
     * Colors are plain ints with no format check. oppositeColor is not computed from color, so
     * callers must supply both.
     */
    private final int color;
    private final int oppositeColor;
    /**
     * The four bounds are stored as given. Nothing ensures that latMin is at most latMax or that
     * lonMin is at most lonMax.
     */
    private final double latMin;
    private final double latMax;
    private final double lonMin;
    private final double lonMax;
    /**
     * All three lists are kept and returned as the same references, so changes made through a
     * getter are visible to every holder of this object.
     */
    private final List<BusStop> stops;
    private final List<BusDirection> directions;
    private final List<BusPath> paths;

    public BusRouteDetails(String tag, String title, int color, int oppositeColor, double latMin, double latMax,
                           double lonMin, double lonMax, List<BusStop> stops, List<BusDirection> directions, List<BusPath> paths) {
        this.tag = tag;
        this.title = title;
        this.color = color;
        this.oppositeColor = oppositeColor;
        this.latMin = latMin;
        this.latMax = latMax;
        this.lonMin = lonMin;
        this.lonMax = lonMax;
        this.stops = stops;
        this.directions = directions;
        this.paths = paths;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public int getOppositeColor() {
        return oppositeColor;
    }

    public double getLatMin() {
        return latMin;
    }

    public double getLatMax() {
        return latMax;
    }

    public double getLonMin() {
        return lonMin;
    }

    public double getLonMax() {
        return lonMax;
    }

    public List<BusStop> getStops() {
        return stops;
    }

    public List<BusDirection> getDirections() {
        return directions;
    }

    public List<BusPath> getPaths() {
        return paths;
    }

}
