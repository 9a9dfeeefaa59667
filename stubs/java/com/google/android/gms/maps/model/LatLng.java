package com.google.android.gms.maps.model;

// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

/**
 * A point in degrees.
 */
public final class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
