// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapDescriptorFactory
{
	/**
	 * A light colour of the given hue (0-360, e.g. 240 is blue), so that dark text on it stays
	 * readable.
	 */
	public static BitmapDescriptor defaultMarker(float hue)
	{
		return new BitmapDescriptor(null, Color.HSVToColor(new float[] { hue, 0.5f, 1f }));
	}

	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor(image, 0);
	}
}
