/*
 * Lists bus routes under a leading system-map row and opens the chosen map. Creating the view
 * shows a progress dialog and fetches the routes. Success fills the list from NctdRuntimeData, and
 * failure shows a no-routes message. Tapping a route fetches its details behind a progress dialog
 * and, on success, starts BusMapActivity. Both handlers are bound to the activity on resume,
 * paused on pause and released on destroy.
 */
package com.mivivio.nctd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.MapsActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.GetBusRouteDetailsService;
import com.mivivio.services.GetBusRoutesService;
import com.mivivio.services.ThreadHandler;
import com.mivivio.xml.data.BusRoute;

import java.util.ArrayList;
import java.util.List;

public class BusRoutesFragment extends TaggedFragment {

	private ListView l_routesList;

	/**
	 * Backing list of the adapter. GetRoutesListener later points this field at the fetched
	 * routes, while the adapter keeps this original list, which then holds the system-map row plus
	 * the routes.
	 */
	private List<BusRoute> routesList = new ArrayList<BusRoute>();
	private BusRoutesArrayAdapter adapter;
	private TextView t_noRoutes;

	private ThreadHandler getRoutesHandler = new ThreadHandler();
	private ThreadHandler getStopsHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((BaseActivity) getActivity()).setPageTitle(R.string.locations);

		getRoutesHandler.listener = new GetRoutesListener();
		getStopsHandler.listener = new GetStopsListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_bus_routes, container, false);

		adapter = new BusRoutesArrayAdapter(getActivity(), R.layout.row_bus_route, routesList);

		l_routesList = (ListView) root.findViewById(R.id.routes_list);
		l_routesList.setAdapter(adapter);
		l_routesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first row is the system map; the routes follow it
				if (position == 0) {
					// The map URL is the API base plus the map path resource; it is sent with the
					// title as extras.
					String mapUrl = Utilities.getApiUrl(getActivity()) + getResources().getString(R.string.url_map);
					Intent intent = new Intent(getActivity(), MapsActivity.class);
					intent.putExtra("mapTitle", getResources().getString(R.string.system_map));
					intent.putExtra("mapUrl", mapUrl);
					startActivity(intent);
				} else {
					((BaseActivity) getActivity()).showProgressDialog();

					// Row 0 is the system map, so tapping row 3 fetches details for
					// routesList.get(2).
					GetBusRouteDetailsService detailsService = new GetBusRouteDetailsService(getActivity(), getStopsHandler, getResources().getString(R.string.transit_id), routesList.get(position - 1).getTag());
					detailsService.execute();
				}
			}
		});

		t_noRoutes = (TextView) root.findViewById(R.id.no_routes);
		// Shown only after the routes fetch fails.
		t_noRoutes.setVisibility(View.GONE);

		((BaseActivity) getActivity()).showProgressDialog();
		// Runs each time the view is created, so a recreated view fetches the routes again.
		GetBusRoutesService routesService = new GetBusRoutesService(getActivity(), getRoutesHandler, getResources().getString(R.string.transit_id));
		routesService.execute();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		getRoutesHandler.setActivity(getActivity());
		getRoutesHandler.resume();

		getStopsHandler.setActivity(getActivity());
		getStopsHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		getRoutesHandler.pause();
		getStopsHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Release the activity from the thread handlers
		getRoutesHandler.setActivity(null);
		getStopsHandler.setActivity(null);
	}

	/**
	 * Shows only each route's title. It keeps the same list given to super, so the rows added
	 * through add are the ones it draws.
	 */
	private class BusRoutesArrayAdapter extends ArrayAdapter<BusRoute> {
		private final int resource;
		private final List<BusRoute> routes;

		public BusRoutesArrayAdapter(Context context, int resource, List<BusRoute> routes) {
			super(context, resource, routes);
			this.resource = resource;
			this.routes = routes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(resource, null);
			}

			BusRoute route = routes.get(position);

			TextView t_label = (TextView) convertView.findViewById(R.id.route_label);
			t_label.setText(route.getTitle());

			return convertView;
		}
	}

	/**
	 * Both outcomes close the progress dialog opened in onCreateView.
	 */
	private class GetRoutesListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			t_noRoutes.setVisibility(View.GONE);

			adapter.clear();

			// A placeholder with a null tag; a click on row 0 never reads the tag.
			BusRoute systemMap = new BusRoute(null, getResources().getString(R.string.system_map));
			adapter.add(systemMap);

			// Clicks index this fetched list, offset by one for the system-map row.
			routesList = NctdRuntimeData.getInstance().getBusRoutes();
			int routesCnt = routesList.size();

			for (int i = 0; i < routesCnt; i++) {
				adapter.add(routesList.get(i));
			}

			adapter.notifyDataSetChanged();
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

		@Override
		public void threadError(Message message) {
			t_noRoutes.setVisibility(View.VISIBLE);
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

	}

	private class GetStopsListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			// BusMapActivity takes its route from NctdRuntimeData.getBusRouteDetails.
			startActivity(new Intent(getActivity(), BusMapActivity.class));
		}

		/**
		 * On failure only the dialog closes; no message is shown.
		 */
		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

}
