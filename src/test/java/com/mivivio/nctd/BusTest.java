/*
 * Robolectric tests for bus locations: Home's Locations tile opens the route list, a route opens
 * its map, and the tests read what the map shows. The map fragment's view is read child by child:
 * the first child is tagged with the route's Polyline, and markers() collects each Marker tag in
 * order, stops first and then buses. Route, stop-time and bus data come from the HTTPS host
 * through NctdRuntimeData. finishServices and answered, from AppTestCase, let earlier fetches
 * settle before a step is checked.
 */
package com.mivivio.nctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mivivio.AppTestCase;
import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.xml.data.BusLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BusTest extends AppTestCase
{
	/** Home's Locations tile, then the route list as it shows once loaded (or failed). */
	public static BusActivity openLocations()
	{
		// Builds a new Home on each call.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.locations_layout).performClick();
		BusActivity bus = next(home, BusActivity.class);
		answered(bus);
		return bus;
	}

	@Test
	public void routeListShowsSystemMapThenEveryRoute()
	{
		BusActivity bus = openLocations();
		// System Map heads the list, then one line per route.
		assertEquals("System Map\n101 Oceanside - Solana Beach\n302 Oceanside - Vista via Mission Ave\n350 Escondido - Del Lago\n",
			screenText(bus.findViewById(R.id.fragment_content)));
	}

	@Test
	public void withoutNetworkARouteOpensNoMapAndTheListShowsNoRoutes()
	{
		BusActivity bus = openLocations();
		goOffline();
		// Position 1 is the first route, since position 0 is System Map.
		shadowOf((ListView) bus.findViewById(R.id.routes_list)).performItemClick(1);
		answered(bus);
		assertNull(shadowOf(bus).getNextStartedActivity());

		BusActivity offline = openLocations();
		// A Locations screen opened offline shows only the no-routes text.
		assertEquals(bus.getString(R.string.no_routes) + "\n", screenText(offline.findViewById(R.id.fragment_content)));
	}

	@Test
	public void routeMapShowsPathStopsWithTimesAndBusesAndFetchesAgain() throws Exception
	{
		BusActivity bus = openLocations();
		shadowOf((ListView) bus.findViewById(R.id.routes_list)).performItemClick(1);
		// Waits until the map screen has been started before next takes it.
		waitFor(() -> shadowOf(bus).peekNextStartedActivity() != null);
		BusMapActivity map = next(bus, BusMapActivity.class);
		ViewGroup mapView = (ViewGroup) ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_fragment)).getView();
		// More than six markers means buses are in beside the six stops, and a first snippet with
		// text means the stop times are in.
		waitFor(() -> markers(mapView).size() > 6 && markers(mapView).get(0).getSnippet().length() > 0);

		// The first child holds the route's Polyline, here of 16 points.
		assertEquals(16, ((Polyline) mapView.getChildAt(0).getTag()).getPoints().size());
		List<Marker> markers = markers(mapView);
		String[] south = { "Oceanside Transit Center", "Carlsbad Village Station", "Carlsbad Blvd & Palomar Airport Rd",
			"Hwy 101 & Leucadia Blvd", "Encinitas Station", "Solana Beach Station" };
		for (int i = 0; i < south.length; i++)
			assertEquals(south[i], markers.get(i).getTitle());
		// The stand-in's buses are all on their way somewhere: every stop has times, and the end
		// of the line shows the arrivals south and the departures north.
		assertTrue(markers.get(2).getSnippet(), markers.get(2).getSnippet().matches("South to Solana Beach(\n- arriving (In )?\\d+ (min|hr)\\.( ago)?)+"));
		assertTrue(markers.get(5).getSnippet(), markers.get(5).getSnippet().contains("South to Solana Beach\n- arriving ")
			&& markers.get(5).getSnippet().contains("North to Oceanside\n- departing "));

		// Each bus icon is turned to its heading (up icon for 0-180, down icon past that).
		List<BusLocation> buses = NctdRuntimeData.getInstance().getBusLocations();
		// Six stop markers come first, then four bus markers.
		assertEquals(4, markers.size() - 6);
		for (int i = 0; i < 4; i++)
		{
			BusLocation location = buses.get(i);
			assertEquals("101 " + location.getId(), markers.get(6 + i).getTitle());
			// Headings past 180 fold back into 0 to 180, so 200 gives 20 degrees.
			double angle = Math.toRadians(location.getHeading() % 180);
			// Child 0 is the polyline, so bus i's view is child 7 + i.
			Bitmap icon = ((BitmapDrawable) mapView.getChildAt(1 + 6 + i).getBackground()).getBitmap();
			// A 32-pixel icon turned by the angle needs a box 32 * (|cos| + |sin|) wide: 45
			// degrees gives about 45.3 pixels, within the 1.5 allowed.
			assertEquals(32 * (Math.abs(Math.cos(angle)) + Math.abs(Math.sin(angle))), icon.getWidth(), 1.5);
		}

		// The other direction: its own stops, with its own times.
		((Spinner) map.findViewById(R.id.toolbar_spinner)).setSelection(1);
		waitFor(() -> markers(mapView).size() > 1 && markers(mapView).get(1).getSnippet().startsWith("North to Oceanside"));
		assertEquals("Solana Beach Station", markers(mapView).get(0).getTitle());

		// Refresh spins its icon until the buses and times are back.
		finishServices();
		Toolbar toolbar = (Toolbar) map.findViewById(R.id.toolbar);
		MenuItem refresh = toolbar.getMenu().findItem(R.id.menu_refresh);
		toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
		// While the refresh runs, the item shows a spinning action view in place of its icon.
		assertNotNull(refresh.getActionView());
		waitFor(() -> refresh.getActionView() == null);
		// The refresh brings back the six stops and four buses.
		assertEquals(6 + 4, markers(mapView).size());
	}

	@Test
	public void refreshTappedAgainBeforeTheFirstEndsStopsItsIconOnce() throws Exception
	{
		BusActivity bus = openLocations();
		shadowOf((ListView) bus.findViewById(R.id.routes_list)).performItemClick(1);
		waitFor(() -> shadowOf(bus).peekNextStartedActivity() != null);
		Toolbar toolbar = (Toolbar) next(bus, BusMapActivity.class).findViewById(R.id.toolbar);
		finishServices();
		toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
		// A second tap while the first refresh is running; after both end, the item must have no
		// action view.
		toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
		finishServices();
		assertNull(toolbar.getMenu().findItem(R.id.menu_refresh).getActionView());
	}

	private static List<Marker> markers(ViewGroup mapView)
	{
		List<Marker> markers = new ArrayList<Marker>();
		for (int i = 0; i < mapView.getChildCount(); i++)
		{
			View child = mapView.getChildAt(i);
			// Only children tagged with a Marker count, which skips the polyline.
			if (child.getTag() instanceof Marker)
				markers.add((Marker) child.getTag());
		}
		return markers;
	}
}
