package com.mivivio.xml.data;

/**
 * A bus agency; RuntimeData keeps a list of them, which nothing fills yet.
 */
public class BusAgency {
}
