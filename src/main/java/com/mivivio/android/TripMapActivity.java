package com.mivivio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.xml.data.TransitStop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows the stops of a trip on a map, in travel order and joined by a line. The stops are read
 * from shared runtime data, filled by the transit stops request that opens this screen.
 */
public class TripMapActivity extends BaseActivity
{
	private static final String TAG = TripMapActivity.class.getSimpleName();

	/**
	 * Marker hues by stop type: green first, orange transfer, red last, blue for the stops between.
	 */
	private static final float HUE_FIRST = 120.0f;
	private static final float HUE_TRANSFER = 30.0f;
	private static final float HUE_LAST = 0.0f;
	private static final float HUE_MIDDLE = 240.0f;

	private static final int LINE_WIDTH = 5;

	/**
	 * Stop times come as 24-hour "HH:mm:ss".
	 */
	private static final SimpleDateFormat WS_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", AppConstants.getLocale());

	private GoogleMap map;
	private View mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bus_map);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			toolbar.setTitle(R.string.trip_map);
			toolbar.setNavigationIcon(R.drawable.ic_home);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Class<?> projectClass = getProjectClass(TripMapActivity.this, HOME_ACTIVITY);
					if (projectClass != null)
					{
						Intent intent = new Intent(TripMapActivity.this, projectClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			});
		}

		setUpMapIfNeeded();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Repeats the attempt from onCreate in case the map was not available yet.
		setUpMapIfNeeded();
	}

	/**
	 * The map layout replaces the pane container, so there is no pane.
	 */
	@Override
	protected TaggedFragment onCreatePane()
	{
		return null;
	}

	private void setUpMapIfNeeded()
	{
		if (map == null)
		{
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
			map = mapFragment.getMap();
			mapView = mapFragment.getView();
			if (map != null)
				setUpMap();
		}
	}

	private void setUpMap()
	{
		map.getUiSettings().setZoomControlsEnabled(true);

		String timeFormat = DateFormat.is24HourFormat(this) ? "H:mm" : "h:mma";
		SimpleDateFormat displayFormat = new SimpleDateFormat(timeFormat, AppConstants.getLocale());

		List<TransitStop> stops = RuntimeData.getInstance().getTransitStops();
		final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		PolylineOptions polyline = new PolylineOptions();
		polyline.width(LINE_WIDTH);
		polyline.color(getResources().getColor(R.color.primary));

		for (TransitStop stop : stops)
		{
			LatLng latLng = new LatLng(stop.getLatitude(), stop.getLongitude());
			polyline.add(latLng);
			boundsBuilder.include(latLng);

			String time = stop.getTime();
			try
			{
				time = displayFormat.format(WS_TIME_FORMAT.parse(stop.getTime()));
			}
			catch (ParseException e)
			{
				MyLog.e(TAG, e.getMessage());
			}

			map.addMarker(new MarkerOptions().position(latLng).title(stop.getStation()).snippet(time)
					.icon(BitmapDescriptorFactory.defaultMarker(getHue(stop.getTransitStopType()))));
		}
		map.addPolyline(polyline);

		// The camera needs the map view's size, so it moves after the first layout; with no stop
		// there is nothing to frame.
		if (!stops.isEmpty() && mapView != null && mapView.getViewTreeObserver().isAlive())
		{
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout()
				{
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), getResources().getDimensionPixelSize(R.dimen.padding_large)));
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	private float getHue(TransitStop.TransitStopTypes type)
	{
		if (type == TransitStop.TransitStopTypes.FIRST)
			return HUE_FIRST;
		if (type == TransitStop.TransitStopTypes.TRANSFER)
			return HUE_TRANSFER;
		if (type == TransitStop.TransitStopTypes.LAST)
			return HUE_LAST;
		return HUE_MIDDLE;
	}
}
