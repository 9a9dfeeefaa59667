// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps;

public final class UiSettings
{
	/**
	 * The stand-in's map has no zoom controls to show or hide.
	 */
	public void setZoomControlsEnabled(boolean enabled)
	{
	}
}
