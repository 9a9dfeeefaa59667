package com.mivivio.xml.data;

import java.util.List;

/**
 * Simple data storage class for bus route paths, which have a set of geographic points
 */
public class BusPath {

    private final List<BusPathPoint> points;

    public BusPath(List<BusPathPoint> points) {
        this.points = points;
    }

    public List<BusPathPoint> getPoints() {
        return points;
    }

}
