package com.mivivio.xml.data;

/**
 * A station; RuntimeData keeps a list of them, which nothing fills yet (stations live in
 * StationsDbAdapter).
 */
public class Station {
}
