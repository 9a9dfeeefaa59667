/*
 * Bundles a direction's tag, title, name, UI flag and ordered stops into one value, set once in
 * the constructor.
 */
package com.mivivio.xml.data;

import java.util.List;

/**
 * Simple data storage class for bus direction details
 */
public class BusDirection {

    private final String tag;
    private final String title;
    private final String name;
    private final boolean useForUi;
    /**
     * The list is stored and returned as the same reference, so edits made through getStops change
     * this direction's stops.
     */
    private final List<BusStop> stops;

    public BusDirection(String tag, String title, String name, boolean useForUi, List<BusStop> stops) {
        this.tag = tag;
        this.title = title;
        this.name = name;
        this.useForUi = useForUi;
        this.stops = stops;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public boolean useForUi() {
        return useForUi;
    }

    public List<BusStop> getStops() {
        return stops;
    }

}
