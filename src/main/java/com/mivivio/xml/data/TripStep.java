package com.mivivio.xml.data;

/**
 * A step of a trip; RuntimeData keeps a list of them, which nothing fills yet.
 */
public class TripStep {
}
