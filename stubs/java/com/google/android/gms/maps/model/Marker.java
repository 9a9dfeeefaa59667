// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps.model;

/**
 * A marker as added to the map; it keeps what its options held.
 */
public final class Marker
{
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options)
	{
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	/**
	 * Null when no icon was given.
	 */
	public BitmapDescriptor getIcon()
	{
		return icon;
	}
}
