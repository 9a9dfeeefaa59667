package com.google.android.gms.maps;

// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

public final class UiSettings
{
	private boolean zoomControlsEnabled;

	public void setZoomControlsEnabled(boolean enabled)
	{
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled()
	{
		return zoomControlsEnabled;
	}
}
