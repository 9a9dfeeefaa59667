// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line as added to the map; it keeps what its options held.
 */
public final class Polyline
{
	private final List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(PolylineOptions options)
	{
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public float getWidth()
	{
		return width;
	}

	public int getColor()
	{
		return color;
	}
}
