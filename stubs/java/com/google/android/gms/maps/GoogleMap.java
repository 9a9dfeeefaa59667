// Stand-in for the Google Maps library (not runnable here) for this project's Robolectric host.

package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map tiles: its view is a FrameLayout in which each polyline is a child view that draws
 * its points as a line, and each marker a TextView with its title and snippet on its icon, placed
 * by a plain linear projection of the camera's bounds (the whole world until moveCamera). Each
 * child's tag is its Polyline or Marker. Tapping a marker adds the info window adapter's view just
 * above it.
 */
public final class GoogleMap
{
	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final LatLngBounds WORLD = new LatLngBounds.Builder().include(new LatLng(-85, -180)).include(new LatLng(85, 180)).build();

	private final UiSettings uiSettings = new UiSettings();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private InfoWindowAdapter infoWindowAdapter;
	private CameraUpdate camera = new CameraUpdate(WORLD, 0);
	private Marker infoMarker;
	private View infoWindow;
	private MapLayout view;

	View createView(Context context)
	{
		if (view != null)
		{
			view.removeAllViews();
		}
		view = new MapLayout(context);
		redraw();
		return view;
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	/**
	 * The stand-in shows no device location, so nothing is done and no permission is needed.
	 */
	public void setMyLocationEnabled(boolean enabled)
	{
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update;
		redraw();
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		redraw();
		return polyline;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	/**
	 * Removes every marker, polyline and info window.
	 */
	public void clear()
	{
		polylines.clear();
		markers.clear();
		infoMarker = null;
		infoWindow = null;
		redraw();
	}

	private void redraw()
	{
		if (view == null)
		{
			return;
		}
		view.removeAllViews();
		for (Polyline polyline : polylines)
		{
			View line = new PolylineView(view.getContext(), polyline);
			line.setTag(polyline);
			view.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		for (final Marker marker : markers)
		{
			TextView label = new TextView(view.getContext());
			String snippet = marker.getSnippet();
			label.setText(snippet == null || snippet.isEmpty() ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
			if (marker.getIcon() != null)
			{
				label.setBackground(marker.getIcon().toDrawable(view.getResources()));
			}
			label.setTag(marker);
			label.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showInfoWindow(marker);
				}
			});
			view.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (infoWindow != null)
		{
			view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private void showInfoWindow(Marker marker)
	{
		infoMarker = marker;
		infoWindow = null;
		if (infoWindowAdapter != null)
		{
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null)
			{
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			}
		}
		redraw();
	}

	private float x(LatLng point, int width)
	{
		LatLngBounds bounds = camera.bounds;
		double span = bounds.northeast.longitude - bounds.southwest.longitude;
		double fraction = span > 0 ? (point.longitude - bounds.southwest.longitude) / span : 0.5;
		return (float) (camera.padding + fraction * (width - 2 * camera.padding));
	}

	private float y(LatLng point, int height)
	{
		LatLngBounds bounds = camera.bounds;
		double span = bounds.northeast.latitude - bounds.southwest.latitude;
		double fraction = span > 0 ? (bounds.northeast.latitude - point.latitude) / span : 0.5;
		return (float) (camera.padding + fraction * (height - 2 * camera.padding));
	}

	/**
	 * Centres each marker's view on its point, and the info window just above its marker.
	 */
	private class MapLayout extends FrameLayout
	{
		MapLayout(Context context)
		{
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				Marker marker = child == infoWindow ? infoMarker : child.getTag() instanceof Marker ? (Marker) child.getTag() : null;
				if (marker != null)
				{
					int childLeft = (int) x(marker.getPosition(), getWidth()) - child.getMeasuredWidth() / 2;
					int childTop = (int) y(marker.getPosition(), getHeight()) - (child == infoWindow ? child.getMeasuredHeight() : child.getMeasuredHeight() / 2);
					child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				}
			}
		}
	}

	private class PolylineView extends View
	{
		private final Polyline polyline;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PolylineView(Context context, Polyline polyline)
		{
			super(context);
			this.polyline = polyline;
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(polyline.getColor());
			paint.setStrokeWidth(polyline.getWidth());
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			Path path = new Path();
			List<LatLng> points = polyline.getPoints();
			for (int i = 0; i < points.size(); i++)
			{
				if (i == 0)
				{
					path.moveTo(x(points.get(i), getWidth()), y(points.get(i), getHeight()));
				}
				else
				{
					path.lineTo(x(points.get(i), getWidth()), y(points.get(i), getHeight()));
				}
			}
			canvas.drawPath(path, paint);
		}
	}
}
