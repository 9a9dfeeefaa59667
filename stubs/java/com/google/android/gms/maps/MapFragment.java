// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one GoogleMap, available from construction on; its view shows what is on the map.
 */
public class MapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap()
	{
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return map.createView(inflater.getContext());
	}
}
