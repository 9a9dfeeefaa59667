package com.mivivio.xml.data;

/**
 * A transit map; RuntimeData keeps a list of them, which nothing fills yet.
 */
public class TransitMap {
}
