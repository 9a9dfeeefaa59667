/*
 * Holds one arrival or departure prediction: an epoch timestamp, a countdown in both seconds and
 * minutes, two flags, and the direction, vehicle, block and trip strings it applies to. Every
 * value is final and set once by the constructor.
 */
package com.mivivio.xml.data;

public class BusPrediction {
    private final long epochTime;
    /**
     * Seconds and minutes are stored independently. Nothing here derives one from the other or
     * checks that they agree, so a caller that supplies 150 seconds must also pass the matching
     * minutes.
     */
    private final int seconds;
    private final int minutes;
    private final boolean isDeparture;
    private final boolean isAffectedByLayover;
    private final String dirTag;
    private final String vehicle;
    private final String block;
    private final String tripTag;

    public BusPrediction(long epochTime, int seconds, int minutes, boolean isDeparture, boolean isAffectedByLayover, String dirTag, String vehicle, String block, String tripTag) {
        this.epochTime = epochTime;
        this.seconds = seconds;
        this.minutes = minutes;
        this.isDeparture = isDeparture;
        this.isAffectedByLayover = isAffectedByLayover;
        this.dirTag = dirTag;
        this.vehicle = vehicle;
        this.block = block;
        this.tripTag = tripTag;
    }

    public long getEpochTime() {
        return epochTime;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getMinutes() {
        return minutes;
    }

    public boolean isDeparture() {
        return isDeparture;
    }

    public boolean isAffectedByLayover() {
        return isAffectedByLayover;
    }

    public String getDirTag() {
        return dirTag;
    }

    public String getVehicle() {
        return vehicle;
    }

    public String getBlock() {
        return block;
    }

    public String getTripTag() {
        return tripTag;
    }

}
