// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move to show the given bounds, inset by padding pixels.
 */
public final class CameraUpdate
{
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLngBounds bounds, int padding)
	{
		this.bounds = bounds;
		this.padding = padding;
	}
}
