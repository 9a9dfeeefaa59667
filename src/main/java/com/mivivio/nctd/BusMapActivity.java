/*
 * Draws one bus route on a Google map: its path polylines, markers for the stops of the chosen
 * direction with arrival and departure predictions in their info windows, and a marker for each
 * reported bus with an icon rotated to its heading. Route details, predictions and bus locations
 * are all read from the shared NctdRuntimeData singleton. Picking a direction in the toolbar
 * spinner, or tapping refresh, redraws the map, spins the refresh icon and fetches bus locations.
 * When that fetch ends, either way, predictions are fetched, and when those end the icon stops.
 * Every successful fetch clears and redraws the whole map.
 */
package com.mivivio.nctd;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.GetBusLocationsService;
import com.mivivio.services.GetBusPredictionsService;
import com.mivivio.services.ThreadHandler;
import com.mivivio.xml.data.BusDirection;
import com.mivivio.xml.data.BusLocation;
import com.mivivio.xml.data.BusPath;
import com.mivivio.xml.data.BusPathPoint;
import com.mivivio.xml.data.BusPrediction;
import com.mivivio.xml.data.BusPredictionsGroup;
import com.mivivio.xml.data.BusRouteDetails;
import com.mivivio.xml.data.BusStop;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BusMapActivity extends BaseActivity {
	/**
	 * Suffixes appended straight after the count in a bus marker snippet by
	 * getTimeSinceLastReport.
	 */
	private static final String SINCE_LAST_REPORT_SECONDS = "sec since last report";
	private static final String SINCE_LAST_REPORT_MINUTES = "min since last report";
	/**
	 * Prefixes written before the relative time on each prediction line of a stop snippet.
	 */
	private static final String ARRIVING = "- arriving ";
	private static final String DEPARTING = "- departing ";
	/**
	 * Tags that record which layout a recycled spinner view came from, so a dropdown row is never
	 * reused as the closed spinner view, or the other way round.
	 */
	private static final String DROPDOWN = "dropdown";
	private static final String NON_DROPDOWN = "nonDropdown";

	/**
	 * Read from runtime data in onCreate; path drawing and both fetches dereference it.
	 */
	private BusRouteDetails route;
	private GoogleMap map;
	private View mapView;
	/**
	 * Null until the spinner reports a selection; addMarkersToMap and getBusPredictions read its
	 * stops.
	 */
	private BusDirection currentDirection;
	/**
	 * Recreated by every addPathsToMap call, so it holds only the current route's path points,
	 * which are used to fit the camera.
	 */
	private LatLngBounds.Builder boundsBuilder;

	/**
	 * Passed to the locations and predictions services; each handler gets its listener in
	 * onCreate, is bound to this activity in onResume, is paused in onPause and is released in
	 * onDestroy.
	 */
	private ThreadHandler getBusLocationsHandler = new ThreadHandler();
	private ThreadHandler getBusPredictionsHandler = new ThreadHandler();
	/**
	 * Captured on the first tap of refresh; until then animateRefreshIcon and the predictions
	 * listener's cleanup do nothing.
	 */
	private MenuItem refreshIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bus_map);

		// BusRoutesFragment starts this activity only after the route details fetch succeeds.
		route = NctdRuntimeData.getInstance().getBusRouteDetails();

		getBusLocationsHandler.listener = new GetBusLocationsListener();
		getBusPredictionsHandler.listener = new GetBusPredictionsListener();

		// Final so the spinner listener can index it; the adapter receives the same list in the
		// same order, so a spinner position maps straight to a direction.
		final List<BusDirection> directions = route.getDirections();
		List<String> directionsStrings = new ArrayList<String>();
		for (BusDirection direction : directions) {
			directionsStrings.add(direction.getTitle());
		}

		// Without a toolbar there is no spinner and no refresh item, so no fetch is ever started
		// and only the route paths are drawn.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_home);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Looks up the home activity class; if it is found and this activity is not of
					// that class, home is brought back with CLEAR_TOP and this activity finishes.
					// Otherwise the tap does nothing.
					Class<?> projectClass = getProjectClass(BusMapActivity.this, "HomeActivity");
					if (projectClass != null && !projectClass.isAssignableFrom(BusMapActivity.this.getClass())) {
						Intent intent = new Intent(BusMapActivity.this, projectClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}

			});

			View spinnerContainer = LayoutInflater.from(this).inflate(R.layout.toolbar_spinner, toolbar, false);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			toolbar.addView(spinnerContainer, lp);

			BusDirectionSpinnerAdapter spinnerAdapter = new BusDirectionSpinnerAdapter();
			spinnerAdapter.addItems(directions);
			final Spinner spinner = (Spinner) spinnerContainer.findViewById(R.id.toolbar_spinner);
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// A selection redraws at once with the new direction's stops and whatever
					// predictions are already held, then starts the locations-then-predictions
					// chain that refreshes both.
					currentDirection = directions.get(position);
					addMarkersToMap();
					animateRefreshIcon();
					getBusLocations();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Inflate a menu to be displayed in the toolbar
			toolbar.inflateMenu(R.menu.menu_bus);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					boolean result = false;
					// Only refresh is handled; keeping the item lets animateRefreshIcon and the
					// predictions listener swap its action view.
					switch (menuItem.getItemId()) {
					case R.id.menu_refresh:
						refreshIcon = menuItem;
						animateRefreshIcon();
						getBusLocations();
						result = true;
						break;
					}
					return result;
				}
			});

		}

		setUpMapIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retried on every resume, because the map may not have been available in onCreate.
		setUpMapIfNeeded();
		getBusLocationsHandler.setActivity(this);
		getBusLocationsHandler.resume();
		getBusPredictionsHandler.setActivity(this);
		getBusPredictionsHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		getBusLocationsHandler.pause();
		getBusPredictionsHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Release the activity from the thread handlers
		getBusLocationsHandler.setActivity(null);
		getBusPredictionsHandler.setActivity(null);
	}

	@Override
	protected TaggedFragment onCreatePane() {
		return null;
	}

	private class BusDirectionSpinnerAdapter extends BaseAdapter {
		private List<BusDirection> mItems = new ArrayList<BusDirection>();

		public void clear() {
			mItems.clear();
		}

		public void addItem(final BusDirection item) {
			mItems.add(item);
		}

		public void addItems(final List<BusDirection> items) {
			mItems.addAll(items);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			// A recycled view is reused only if it is tagged as a dropdown row; otherwise the
			// dropdown layout is inflated and tagged.
			if (view == null || !view.getTag().toString().equals(DROPDOWN)) {
				view = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
				view.setTag(DROPDOWN);
			}
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(getTitle(position));
			return view;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null || !view.getTag().toString().equals(NON_DROPDOWN)) {
				view = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
				view.setTag(NON_DROPDOWN);
			}
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(getTitle(position));
			return view;
		}

		private String getTitle(int position) {
			return position >= 0 && position < mItems.size() ? mItems.get(position).getTitle() : "";
		}
	}

	/**
	 * Leaves map null when the fragment yields none, so setUpMap runs at most once per map
	 * obtained and is tried again on the next resume.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (map == null) {
			// Try to obtain the map from the MapFragment.
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
			mapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment)).getView();
			// Check if we were successful in obtaining the map.
			if (map != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Sets the controls and the info window adapter, draws the route paths, then fits the camera
	 * to them once the map view has been laid out.
	 */
	private void setUpMap() {
		// Enable zoom controls
		map.getUiSettings().setZoomControlsEnabled(true);

		// Add map option for showing the current location
		map.setMyLocationEnabled(true);

		// Set the custom info window adapter
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default window frame and asks getInfoContents for the
				// body.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View view = getLayoutInflater().inflate(R.layout.window_stop_info, null);

				// Initialize the infoWindow's title
				TextView t_title = (TextView) view.findViewById(R.id.title);
				t_title.setText(marker.getTitle());

				// Initialize the infoWindow's information
				TextView t_info = (TextView) view.findViewById(R.id.info);
				String snippet = marker.getSnippet();

				// Stops without predictions end up with an empty snippet, so the info line is
				// hidden and only the title shows.
				if (!Utilities.isNullOrEmpty(snippet)) {
					t_info.setText(marker.getSnippet());
					t_info.setVisibility(View.VISIBLE);
				} else {
					t_info.setVisibility(View.GONE);
				}

				return view;
			}
		});

		if (route != null) {
			addPathsToMap();

			// Fitting to bounds waits for the first layout pass, because newLatLngBounds with
			// padding needs the map view to have a size. The listener removes itself so the fit
			// happens only once.
			if (mapView.getViewTreeObserver().isAlive()) {
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						LatLngBounds bounds = boundsBuilder.build();
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) getResources().getDimension(R.dimen.padding_small)));
						mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			}
		}
	}

	/**
	 * Adds one 5-pixel polyline in the route's colour for each path and collects every point into
	 * a fresh bounds builder.
	 */
	private void addPathsToMap() {
		List<BusPath> paths = route.getPaths();

		boundsBuilder = new LatLngBounds.Builder();

		for (BusPath path : paths) {
			List<BusPathPoint> points = path.getPoints();
			PolylineOptions polyline = new PolylineOptions();
			polyline.width(5);
			polyline.color(route.getColor());
			LatLng latLng;

			for (BusPathPoint point : points) {
				latLng = new LatLng(point.getLatitude(), point.getLongitude());
				polyline.add(latLng);
				boundsBuilder.include(latLng);
			}
			map.addPolyline(polyline);
		}
	}

	/**
	 * Does a full redraw: map.clear removes the paths too, so they are drawn again before the stop
	 * and bus markers. Nothing happens while the map is unavailable.
	 */
	private void addMarkersToMap() {
		if (map != null) {
			map.clear();

			addPathsToMap();

			List<BusStop> currentStops = currentDirection.getStops();
			List<BusStop> allStops = route.getStops();
			List<BusStop> stops = new ArrayList<BusStop>();

			// Keeps the direction's order but uses the route's stop objects. Each route stop whose
			// tag matches a direction stop is added, so a tag repeated in the route gives repeated
			// markers.
			for (BusStop currentStop : currentStops) {
				for (BusStop routeStop : allStops) {
					if (currentStop.getTag().equals(routeStop.getTag())) {
						stops.add(routeStop);
					}
				}
			}

			// Predictions are matched to stops by title, not by tag.
			List<BusPredictionsGroup> predictionsGroups = NctdRuntimeData.getInstance().getBusPredictions();

			LatLng latLng;
			for (BusStop stop : stops) {
				StringBuilder snippet = new StringBuilder();

				// For each matching group the snippet gets a line with the direction key, then one
				// line per prediction: "- arriving " or "- departing " plus the relative time.
				for (BusPredictionsGroup group : predictionsGroups) {
					if (stop.getTitle().equals(group.getStopTitle())) {
						Map<String, List<BusPrediction>> predictionsMap = group.getPredictions();
						if (predictionsMap != null) {
							for (Iterator<Map.Entry<String, List<BusPrediction>>> it = predictionsMap.entrySet().iterator(); it.hasNext();) {
								Map.Entry<String, List<BusPrediction>> pair = it.next();
								String direction = pair.getKey();
								List<BusPrediction> predictions = pair.getValue();
								snippet.append(direction + getResources().getString(R.string.newline));

								String timing;
								for (BusPrediction prediction : predictions) {
									// Measured from the moment of drawing at minute resolution;
									// the text stays fixed until the next redraw.
									timing = DateUtils.getRelativeTimeSpanString(prediction.getEpochTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

									if (prediction.isDeparture()) {
										snippet.append(DEPARTING + timing + getResources().getString(R.string.newline));
									} else {
										snippet.append(ARRIVING + timing + getResources().getString(R.string.newline));
									}
								}
							}
						}
					}
				}
				latLng = new LatLng(stop.getLatitude(), stop.getLongitude());
				// Trimming drops the final line break, so a stop with no predictions gets an empty
				// snippet; hue 240 gives blue stop markers.
				map.addMarker(new MarkerOptions().position(latLng).title(stop.getTitle()).snippet(snippet.toString().trim()).icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
			}

			// Every reported bus is drawn, whatever direction is selected. Its title is the route
			// tag, the single_space string and the vehicle id.
			Collection<BusLocation> busLocations = NctdRuntimeData.getInstance().getBusLocations();
			String title;
			String snippet;
			Bitmap original;
			Bitmap rotated;
			for (BusLocation location : busLocations) {
				latLng = new LatLng(location.getLatitude(), location.getLongitude());
				title = location.getRouteTag() + getResources().getString(R.string.single_space) + location.getId();
				snippet = getTimeSinceLastReport(location.getSecsSinceReport());
				int heading = location.getHeading();
				Matrix matrix = new Matrix();

				// Headings above 180 use the downward icon rotated by the heading minus 180; other
				// headings use the upward icon rotated by the heading. For example, 270 gives the
				// down icon turned 90, and 90 gives the up icon turned 90.
				if (heading > 180) {
					original = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bus_down);
					matrix.postRotate(location.getHeading() - 180);
				} else {
					original = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bus_up);
					matrix.postRotate(location.getHeading());
				}
				// A new filtered, rotated copy of the decoded icon is made for every bus on every
				// redraw.
				rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

				map.addMarker(new MarkerOptions().position(latLng).title(title).snippet(snippet).icon(BitmapDescriptorFactory.fromBitmap(rotated)));
			}

		}
	}

	/**
	 * On success the map is redrawn and control then falls into the error path, so either outcome
	 * goes on to fetch predictions.
	 */
	private class GetBusLocationsListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			addMarkersToMap();
			threadError(null);
		}

		@Override
		public void threadError(Message message) {
			getBusPredictions();
		}
	}

	/**
	 * On success the map is redrawn and control then falls into the error path, so either outcome
	 * ends the refresh animation.
	 */
	private class GetBusPredictionsListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			addMarkersToMap();
			threadError(null);
		}

		@Override
		public void threadError(Message message) {
			// Another chain that ended first may have stopped the animation already.
			if (refreshIcon != null && refreshIcon.getActionView() != null) {
				refreshIcon.getActionView().clearAnimation();
				refreshIcon.setActionView(null);
			}
		}
	}

	private void getBusLocations() {
		// Requests positions for the whole route, using the transit id resource and the route tag.
		GetBusLocationsService busLocationsService = new GetBusLocationsService(this, getBusLocationsHandler, getResources().getString(R.string.transit_id), route.getTag());
		busLocationsService.execute();
	}

	private void getBusPredictions() {
		// Requests predictions only for the selected direction's stops, so currentDirection must
		// already be set.
		GetBusPredictionsService busPredictionService = new GetBusPredictionsService(this, getBusPredictionsHandler, getResources().getString(R.string.transit_id), route.getTag(), currentDirection.getStops());
		busPredictionService.execute();
	}

	/**
	 * Replaces the refresh item's view with an endlessly rotating image until the predictions
	 * listener clears it. Does nothing before refresh is first tapped.
	 */
	private void animateRefreshIcon() {
		if (refreshIcon != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageView imageView = (ImageView) inflater.inflate(R.layout.action_refresh, null);
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
			rotation.setRepeatCount(Animation.INFINITE);
			imageView.startAnimation(rotation);
			refreshIcon.setActionView(imageView);
		}
	}

	/**
	 * Under 60 seconds the count is shown in seconds, and negative values also fall here;
	 * otherwise it is shown in whole minutes. For example, 45 gives "45sec since last report", and
	 * 125 gives 125/60 = 2, so "2min since last report".
	 */
	private String getTimeSinceLastReport(long seconds) {
		String timeSince;
		String humanReadable;
		if (seconds < 60) {
			humanReadable = String.valueOf(seconds);
			timeSince = humanReadable + SINCE_LAST_REPORT_SECONDS;
		} else {
			int minutes = (int) Math.floor(seconds / 60);
			humanReadable = String.valueOf(minutes);
			timeSince = humanReadable + SINCE_LAST_REPORT_MINUTES;
		}
		return timeSince;
	}
}
