// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * A marker icon: a bitmap, or a plain colour for a default marker.
 */
public final class BitmapDescriptor
{
	private final Bitmap bitmap;
	private final int color;

	BitmapDescriptor(Bitmap bitmap, int color)
	{
		this.bitmap = bitmap;
		this.color = color;
	}

	public Drawable toDrawable(Resources resources)
	{
		return bitmap != null ? new BitmapDrawable(resources, bitmap) : new ColorDrawable(color);
	}
}
