/*
 * Shows a searchable list of stations read from a local database, and hands the chosen station
 * back to the hosting activity. When the view is built, the station count picks the path. With
 * stations present, the list is filled at once. With none, a progress dialog is shown and the
 * station hash service runs; if it fails, the stations service runs next, and either success loads
 * the list. Text typed in the search field re-queries the database through the adapter's filter,
 * while two thread handlers carry service results back and follow the fragment's resume, pause and
 * destroy.
 */
package com.mivivio.nctd;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.services.GetStationHashService;
import com.mivivio.services.GetStationsService;
import com.mivivio.services.ThreadHandler;

/**
 * Allows the user to search for a station. Selecting a station will have this
 * fragment remove itself and pop the back stack.
 */
public class StationSearchFragment extends TaggedFragment {
    /**
     * Set in onAttach from the host activity; every list click reports its selection to it.
     */
    private OnStationSelectedListener listener;
    
    /**
     * Stays false when no arguments are supplied, and is passed unchanged with each selection.
     */
    private boolean arriving;
    private ListView l_stationList;
    /**
     * Opened by loadStationsData and kept open so filter queries can run against it; closed in
     * onDestroy.
     */
    private StationsDbAdapter db;
    /**
     * Null until loadStationsData runs, which is why the text watcher checks it before filtering.
     */
    private StationsCursorAdapter cursorAdapter;
    
    /**
     * Reports the station hash service's outcome to StationHashListener; the other handler reports
     * GetStationsService to GetStationsListener.
     */
    private ThreadHandler stationHashHandler = new ThreadHandler();
    private ThreadHandler getStationsHandler = new ThreadHandler();
    
    public interface OnStationSelectedListener {
    	public void onStationSelected(boolean arriving, Cursor stationCursor);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Hold on to the listener
        try {
            // A host that does not implement the interface fails here, at attach time, instead of
            // on the first click.
            listener = (OnStationSelectedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create the handlers
        stationHashHandler.listener = new StationHashListener();
        // Listeners are set in onCreate, before onCreateView can start a service that reports
        // through these handlers.
        getStationsHandler.listener = new GetStationsListener();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState) {
        // Create a new view for the fragment
        View root = inflater.inflate(R.layout.fragment_station_search,
                container, false);
        
        // Set fragment title
        ((BaseActivity)getActivity()).setPageTitle(R.string.search_stations);
        
        // Get the arriving flag passed to the fragment
        Bundle args = getArguments();
        if (args != null)
        	arriving = args.getBoolean("arriving");
        l_stationList = (ListView) root.findViewById(R.id.station_list);
        
        // Check if we have any stations already
        StationsDbAdapter adapter = new StationsDbAdapter(getActivity());
        // A short-lived adapter used only for the count and closed straight away; the long-lived
        // one is opened in loadStationsData.
        adapter.open();
        int stationsCount = adapter.getStationsCount();
        adapter.close();

        // If there are 0 stations
        if (stationsCount == 0) {
            // Show loading
            ((BaseActivity)getActivity()).showProgressDialog();
            
            // Refresh the station hash
            GetStationHashService stationHashService = new GetStationHashService(
            		getActivity(), stationHashHandler);
            // A failure here does not end loading, because StationHashListener.threadError falls
            // back to GetStationsService.
            stationHashService.hideErrors(true);
            stationHashService.execute();
        }
    	// If there is at least 1 station
        else
            loadStationsData();
        
        // Add listener to the search field
        EditText e_stationSearch = (EditText) root.findViewById(R.id.station_search);
        // Each edit filters on the whole text, so typing "Ce" then "Cen" runs two queries and the
        // later result replaces the list.
        e_stationSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
    		@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter does not exist until the stations have been loaded
                if (cursorAdapter != null)
                    cursorAdapter.filter(s.toString());
            }
        });

        return root;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The current activity is handed to both handlers on every resume, matching the pause
        // calls in onPause.
        stationHashHandler.setActivity(getActivity());
        stationHashHandler.resume();
        getStationsHandler.setActivity(getActivity());
        getStationsHandler.resume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        stationHashHandler.pause();
        getStationsHandler.pause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // db is still null when the stations were never loaded, for example when both services
        // reported errors.
        if (db != null)
            db.close();
        // Clears the activity reference that onResume gave each handler.
        stationHashHandler.setActivity(null);
        getStationsHandler.setActivity(null);
    }
    
    /**
     * Setup the list adapter
     */
    private void loadStationsData() {
        // Reached from onCreateView when stations already exist, or from a service listener once
        // loading succeeds.
        db = new StationsDbAdapter(getActivity());
        db.open();
        cursorAdapter = new StationsCursorAdapter(getActivity(), db.getAllStations(), db);
        l_stationList.setAdapter(cursorAdapter);
        l_stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Get the cursor for the stations, position it to the selected station, and pass it on
        		Cursor c = cursorAdapter.getCursor();
        		if ( c != null) {
        			try {
            			// The listener receives the cursor positioned on the chosen row and must
            			// read it during the call, since it is closed right after.
            			c.moveToPosition(position);
                		listener.onStationSelected(arriving, c);
        			}
    				finally {
    					c.close();
    				}
        		}
        		
                // Close the keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE); 
                // Make sure keyboard is not already closed before we close it
                if (getActivity().getCurrentFocus() != null) {
                	// HIDE_NOT_ALWAYS asks the input manager to hide the keyboard unless the user
                	// explicitly opened it.
                	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                			.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                
                // Remove self and pop the back stack
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                		.beginTransaction();
                // The four animations apply, in order, to entering, exiting, pop-entering and
                // pop-exiting fragments.
                ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left,
                        R.anim.slide_in_right, R.anim.slide_out_left);
                ft.remove(StationSearchFragment.this);
                ft.commit();
                getActivity().getSupportFragmentManager().popBackStack();
        	}
        });
    }
    
    /**
     * Listener for the GetStationsService
     */
    private class GetStationsListener implements ThreadHandler.ThreadListener {
        public void threadSuccess() {
            // The cache is now filled, so the list is built from the database just like the
            // non-empty path in onCreateView.
            loadStationsData();
            // Remove the loading spinner
            ((BaseActivity)getActivity()).dismissProgressDialog();
        }

        /**
         * Only the dialog is dismissed; cursorAdapter stays null, so the list stays empty and
         * typing filters nothing.
         */
        public void threadError(Message errorMessage) {
            // Remove the loading spinner
            ((BaseActivity)getActivity()).dismissProgressDialog();
        }
    }
    
    /**
     * Listener for the GetStationHashService
     */
    private class StationHashListener implements ThreadHandler.ThreadListener {
        public void threadSuccess() {
        	// Load station data
            loadStationsData();
            // Remove the loading spinner
            ((BaseActivity)getActivity()).dismissProgressDialog();
        }

        /**
         * Falls back to fetching the full station list; the progress dialog stays up until
         * GetStationsListener reports.
         */
        public void threadError(Message errorMessage) {
        	// Fetch the stations from the service
            GetStationsService getStationsService = new GetStationsService(
                    getActivity(), getStationsHandler);
            getStationsService.hideErrors(true);
            getStationsService.execute();
        }
    }
    
    /**
     * Adapter for list of stations
     */
    private class StationsCursorAdapter extends CursorAdapter {
    	private final StationsDbAdapter mDb;
    	private final StationsFilterListener filterListener;
    	
        public StationsCursorAdapter(Context context, Cursor c, StationsDbAdapter db) {
        	// Passing false turns off automatic requery; new results arrive only through the
        	// filter query below.
        	super(context, c, false);
    		mDb = db;
    		filterListener = new StationsFilterListener();
    		// CursorAdapter's filter calls runQuery on a worker thread and swaps the returned
    		// cursor in as the adapter's cursor.
    		setFilterQueryProvider(new FilterQueryProvider() {
				public synchronized Cursor runQuery(CharSequence constraint) {
					return mDb.getStationsByPartialName(constraint.toString());
				}
    		});
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	// Set station name
        	String stationName = cursor.getString(cursor.getColumnIndexOrThrow("StationName"));
        	((TextView) view.findViewById(R.id.station_label)).setText(stationName);
        	// Set carrier logo
            String carrier = cursor.getString(cursor.getColumnIndexOrThrow("CarrierName"));
            // Convert carrier to lower case to find the resource
            carrier = carrier.toLowerCase(AppConstants.getLocale());
            // Set image resource
            ImageView carrierLogoImageView = (ImageView) view.findViewById(R.id.station_icon);
            // The drawable name comes from the lower-cased carrier, e.g. carrier "Abc" gives
            // "carrier_logo_abc"; getIdentifier returns 0 when no such drawable exists.
            carrierLogoImageView.setImageResource(getResources().getIdentifier(
                    "carrier_logo_" + carrier, "drawable", context.getPackageName()));
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the row; bindView sets its text and logo, so recycled rows are filled
            // again for each new cursor row.
            return LayoutInflater.from(context).inflate(R.layout.row_station_search, parent, false);
        }
        
        public void filter(String constraint) {
        	// The supplied filterListener takes no action when filtering completes.
        	getFilter().filter(constraint, filterListener);
        }
        
        private class StationsFilterListener implements Filter.FilterListener {
        	public void onFilterComplete(int count) {
        	}
        }
    }
}
