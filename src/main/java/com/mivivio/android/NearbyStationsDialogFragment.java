/*
 * Picks the closest stations to a location and offers them in a list dialog. newInstance stores
 * the listener statically and the location in the arguments. When the dialog is built, every
 * station row is read from the database and its distance to that location is measured. The rows
 * are sorted by distance and cut to five, then shown with their distance in miles. A tap passes
 * the station and carrier names to the listener and dismisses the dialog.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the stations nearest to a location, nearest first, with their distance; a pick goes to the
 * listener and closes the dialog.
 */
public class NearbyStationsDialogFragment extends DialogFragment
{
	private static final String LOCATION = "location";
	/**
	 * The most rows the list shows.
	 */
	private static final int MAX_STATIONS = 5;
	/**
	 * Converts metres to miles for the labels; for example, 3218.688 m / 1609.344 = 2.0 miles.
	 */
	private static final float METERS_PER_MILE = 1609.344f;

	/**
	 * Static, so a retained or recreated dialog still reaches it; each newInstance call replaces
	 * it.
	 */
	private static OnNearbySelectedListener listener;

	public interface OnNearbySelectedListener
	{
		public void onStationSelected(String stationName, String carrierName);
	}

	/**
	 * One station row with its distance in metres from the given location.
	 */
	private class NearbyStation
	{
		public String stationName;
		public String carrierName;
		public float distance;
	}

	/**
	 * Returns null when there is no location to measure from.
	 */
	public static NearbyStationsDialogFragment newInstance(OnNearbySelectedListener l, Location location)
	{
		// Callers must check for a null result, since no fragment is made without a location.
		if (location == null)
			return null;

		listener = l;
		NearbyStationsDialogFragment fragment = new NearbyStationsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(LOCATION, location);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The location comes from the arguments, so a recreated dialog measures from the same
		// place.
		final List<NearbyStation> stations = getNearbyStations((Location) getArguments().getParcelable(LOCATION));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.nearby_stations)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

		// With no station rows, the dialog shows a message and only Cancel.
		if (stations.isEmpty())
		{
			builder.setMessage(R.string.no_nearby_stations);
		}
		else
		{
			// Labels are built in the same order as stations, so the tapped index picks the
			// matching station.
			String[] labels = new String[stations.size()];
			for (int i = 0; i < labels.length; i++)
				labels[i] = getResources().getString(R.string.nearby_station_distance, stations.get(i).stationName, stations.get(i).distance / METERS_PER_MILE);

			builder.setItems(labels, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					NearbyStation station = stations.get(which);
					// A pick still closes the dialog when no listener is set.
					if (listener != null)
						listener.onStationSelected(station.stationName, station.carrierName);
					dismiss();
				}
			});
		}

		return builder.create();
	}

	/**
	 * Reads every station with its position and keeps the nearest ones, nearest first.
	 */
	private List<NearbyStation> getNearbyStations(Location location)
	{
		List<NearbyStation> stations = new ArrayList<NearbyStation>();
		// Reused for every row; distanceBetween writes the distance in metres into results[0].
		float[] results = new float[1];

		StationsDbAdapter db = new StationsDbAdapter(getActivity());
		db.open();
		Cursor c = db.getAllStations();
		// The finally block closes the cursor and the database even when reading a row throws.
		try
		{
			while (c.moveToNext())
			{
				NearbyStation station = new NearbyStation();
				station.stationName = c.getString(c.getColumnIndex(StationsDbAdapter.KEY_STATION_NAME));
				station.carrierName = c.getString(c.getColumnIndex(StationsDbAdapter.KEY_CARRIER_NAME));
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						c.getDouble(c.getColumnIndex(StationsDbAdapter.KEY_LATITUDE)),
						c.getDouble(c.getColumnIndex(StationsDbAdapter.KEY_LONGITUDE)), results);
				station.distance = results[0];
				stations.add(station);
			}
		}
		finally
		{
			c.close();
			db.close();
		}

		// Ascending by distance, so the nearest station comes first.
		Collections.sort(stations, new Comparator<NearbyStation>()
		{
			@Override
			public int compare(NearbyStation lhs, NearbyStation rhs)
			{
				return Float.compare(lhs.distance, rhs.distance);
			}
		});

		// With, for example, 8 stations, only the first 5 are kept, copied into a new list
		// detached from the full one.
		return stations.size() > MAX_STATIONS ? new ArrayList<NearbyStation>(stations.subList(0, MAX_STATIONS)) : stations;
	}
}
