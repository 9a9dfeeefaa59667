/*
 * Lets the user pick a departing and an arriving station, a date and a time, then opens a schedule
 * lookup. Stations can come from a station search screen, from a nearby-stations dialog driven by
 * location updates, from a search-history dialog, or from the last saved search, which is checked
 * against the stations database first. Each station name lives in a text view and its carrier
 * lives in a field, and every setter, swap and picker updates both together. On Get Schedule, the
 * date and time texts are parsed back and merged into one timestamp, the pair is saved to
 * preferences and history, and a schedules fragment replaces this one. If the two carriers differ,
 * a notice is shown first and its OK button does the same launch.
 */
package com.mivivio.nctd;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.DatePickerFragment;
import com.mivivio.android.NearbyStationsDialogFragment;
import com.mivivio.android.TaggedFragment;
import com.mivivio.android.TimePickerFragment;
import com.mivivio.db.HistoryDbAdapter;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements LocationListener so this fragment can be passed straight to requestLocationUpdates;
 * the four callbacks below receive the fixes and the provider events.
 */
public class ScheduleSearchFragment extends TaggedFragment implements LocationListener {
    public static final String TAG = ScheduleSearchFragment.class.getSimpleName();
    /**
     * Fragment-manager tags for the dialogs shown from this screen.
     */
    private static final String DATE_PICKER = "datePicker";
    private static final String TIME_PICKER = "timePicker";
    private static final String TAG_HISTORY_DIALOG = "historyDialog";
    private static final String TAG_NEARBY_DIALOG = "nearbyDialog";
    private static final String TAG_PROVIDER_DIALOG = "providerDialog";
    private TextView t_departingEdit;
    private TextView t_arrivingEdit;
    private TextView t_date;
    private TextView t_time;
    /**
     * Carrier of the departing station, kept in step with the departing text view. It is compared
     * with arrivingCarrier to decide whether the cross-carrier notice appears, and it is saved
     * with the station name.
     */
    private String departingCarrier;
    private String arrivingCarrier;
    /**
     * Whether the chosen time is an arrival time rather than a departure time; it is rewritten
     * from the radio group on each launch.
     */
    private boolean arriving;
    private SharedPreferences sp;
    private Toolbar toolbar;
    private LocationManager locationManager;
    /**
     * Name of the best enabled location provider, found once in onCreate; it is null when none is
     * enabled, and then the nearby button does nothing.
     */
    private String provider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar belongs to the host activity and is shared with other screens, so onResume
        // inflates this screen's menu into it and onPause clears it again.
        toolbar = ((BaseActivity) getActivity()).getToolbar();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // An empty Criteria sets no requirements, and enabledOnly=true limits the choice to
        // providers that are on right now. The result is kept for the fragment's life, so a
        // provider switched on later is not picked up.
        provider = locationManager.getBestProvider(criteria, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_schedule_search, container, false);
        // Lets this screen rotate with the device sensor.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_schedule_search);

        /* Departing station selection button */
        t_departingEdit = (TextView) root.findViewById(R.id.departing_select);
        t_departingEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 'arriving' argument tells StationSearchFragment which field the request is
                // for: false here, and true from the arriving button.
                Bundle args = new Bundle();
                args.putBoolean("arriving", false);
                TaggedFragment departFragment = new StationSearchFragment();
                departFragment.setArguments(args);
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_out_right, R.anim.slide_in_left);
                // add, rather than replace, leaves this fragment and its views in place under the
                // search screen; the back stack entry lets Back remove the search screen again.
                ft.add(R.id.fragment_content, departFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        /* Nearest station button */
        ImageButton ib_nearestStation = (ImageButton) root.findViewById(R.id.nearby_stations);
        ib_nearestStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No enabled provider was found at creation, so no request is made and no
                // progress dialog is shown.
                if (!TextUtils.isEmpty(provider)) {
                    ((BaseActivity) getActivity()).showProgressDialog();
                    // This fragment is the listener, so every fix goes to onLocationChanged and
                    // opens the nearby dialog. Updates continue until a nearby station is picked
                    // or onPause removes them. The minimum time and distance between fixes come
                    // from AppConstants.
                    locationManager.requestLocationUpdates(
                            provider, AppConstants.LOC_MIN_TIME, AppConstants.LOC_MIN_DISTANCE, ScheduleSearchFragment.this);
                }
            }
        });

        /* Arriving station selection button */
        t_arrivingEdit = (TextView) root.findViewById(R.id.arriving_select);
        t_arrivingEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("arriving", true);
                TaggedFragment arriveFragment = new StationSearchFragment();
                arriveFragment.setArguments(args);
                FragmentTransaction  ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_out_right, R.anim.slide_in_left);
                ft.add(R.id.fragment_content, arriveFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        /* Switch stations button */
        ImageButton ib_switchStations = (ImageButton) root.findViewById(R.id.switch_stations);
        ib_switchStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping happens only when both carriers are set, so a half-filled pair is left
                // alone. Text and carrier are swapped together so each station keeps its own
                // carrier.
                if (!Utilities.isNullOrEmpty(departingCarrier) && !Utilities.isNullOrEmpty(arrivingCarrier)) {
                    String oldDepartStation = t_departingEdit.getText().toString();
                    t_departingEdit.setText(t_arrivingEdit.getText().toString());
                    t_arrivingEdit.setText(oldDepartStation);

                    String oldDepartCarrier = departingCarrier;
                    departingCarrier = arrivingCarrier;
                    arrivingCarrier = oldDepartCarrier;
                }
            }
        });

        /* Restore last search station names */
        sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
        String depart;
        String arrive;
        boolean fromLastSearch = false;
        Bundle args = getArguments();
        // Non-empty arguments take precedence over the saved last search. Any key missing from the
        // bundle gives null.
        if (args != null && args.size() > 0) {
            depart = args.getString("departingStation");
            arrive = args.getString("arrivingStation");
            departingCarrier = args.getString("departingCarrier");
            arrivingCarrier = args.getString("arrivingCarrier");
        } else {
            fromLastSearch = true;
            depart = sp.getString("lastDepartStation", "");
            arrive = sp.getString("lastArriveStation", "");
            departingCarrier = sp.getString("lastDepartCarrier", "");
            arrivingCarrier = sp.getString("lastArriveCarrier", "");
        }
        // Only the values restored from preferences are checked against the stations database;
        // values from arguments are shown as given.
        if (fromLastSearch) {
            Cursor c;
            StationsDbAdapter db = new StationsDbAdapter(getActivity());
            db.open();

            /* If depart station is not in DB, clear SP */
            c = db.getStation(depart);
            // A null cursor skips the check and keeps the saved values. If the depart station has
            // rows, the arrive station is checked next. If either lookup returns zero rows, all
            // four saved keys are blanked and both text fields are cleared, so one stale name
            // drops the whole pair.
            if (c != null) {
                if (c.getCount() > 0) {
                    /* If arrive station is not in DB, clear SP */
                    c.close();
                    c = db.getStation(arrive);
                    if (c != null && c.getCount() == 0) {
                        sp.edit().putString("lastDepartStation", "")
                                .putString("lastArriveStation", "")
                                .putString("lastDepartCarrier", "")
                                .putString("lastArriveCarrier", "")
                                .commit();
                        depart = arrive = "";
                    }
                } else {
                    sp.edit().putString("lastDepartStation", "")
                            .putString("lastArriveStation", "")
                            .putString("lastDepartCarrier", "")
                            .putString("lastArriveCarrier", "")
                            .commit();
                    depart = arrive = "";
                }
            }
            // The depart cursor was closed before the arrive lookup; the last one is closed here.
            if (c != null) {
                c.close();
            }
            db.close();
        }
        t_departingEdit.setText(depart);
        t_arrivingEdit.setText(arrive);

        // Declared final because the click listeners below read the departure/arrival choice from
        // it.
        final RadioGroup rg_departArrive = (RadioGroup) root.findViewById(R.id.depart_arrive_radio);
        t_date = (TextView) root.findViewById(R.id.date_select);
        t_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked date comes back through dateListener, which rewrites t_date in the
                // same format the search button parses.
                DialogFragment newFragment = DatePickerFragment.newInstance(dateListener);
                newFragment.show(getActivity().getSupportFragmentManager(), DATE_PICKER);
            }
        });
        t_time = (TextView) root.findViewById(R.id.time_select);
        t_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked time comes back through timeListener, which rewrites t_time in the
                // SHORT format the search button parses.
                DialogFragment newFragment = TimePickerFragment.newInstance(timeListener);
                newFragment.show(getActivity().getSupportFragmentManager(), TIME_PICKER);
            }
        });
        Button b_getSchedule = (Button) root.findViewById(R.id.get_schedule);
        b_getSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String departStation = t_departingEdit.getText().toString();
                String arriveStation = t_arrivingEdit.getText().toString();
                Bundle args;
                // A search goes ahead only when both names are present and differ when case is
                // ignored; otherwise the click does nothing.
                if (!Utilities.isNullOrEmpty(departStation) && !Utilities.isNullOrEmpty(arriveStation)
                        && !departStation.equalsIgnoreCase(arriveStation)) {
                    // Carriers that match, ignoring case, launch at once. Different carriers first
                    // show the cross-carrier notice, and its OK handler repeats this same launch
                    // sequence, so a change to one copy needs the same change in the other.
                    if (departingCarrier.equalsIgnoreCase(arrivingCarrier)) {
                        if (rg_departArrive.getCheckedRadioButtonId() == R.id.arrive_radio)
                            arriving = true;
                        else
                            arriving = false;
                        // Both values default to now. If the date text fails to parse, both stay
                        // at now. If only the time text fails, the parsed date is kept with the
                        // current time. The error is only printed.
                        Date date = new Date();
                        Date time = new Date();
                        try {
                            // Parsing uses the same default-locale date instance and SHORT time
                            // instance that wrote these texts in onCreateView and the picker
                            // listeners.
                            date = SimpleDateFormat.getDateInstance().parse(t_date.getText()
                                    .toString());
                            time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).parse
                                    (t_time.getText().toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Year, month and day come from dateCal, and hour and minute from timeCal.
                        // A Date parsed from a SHORT time sits on the format's default date, so
                        // only its hour and minute matter. Seconds and milliseconds stay at their
                        // current values from Calendar.getInstance. Example: a date text for 5
                        // March and a time of 14:30 give 5 March at 14:30, plus the seconds of the
                        // moment of the click.
                        Calendar dateCal = Calendar.getInstance();
                        dateCal.setTime(date);
                        Calendar timeCal = Calendar.getInstance();
                        timeCal.setTime(time);
                        Calendar dateTime = Calendar.getInstance();
                        dateTime.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
                        dateTime.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
                        dateTime.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH));
                        dateTime.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                        dateTime.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));

                        /* Store the departing and arriving stations for the next time
                           the user wants to find a schedule */
                        sp.edit().putString("lastDepartStation", departStation)
                                .putString("lastArriveStation", arriveStation)
                                .putString("lastDepartCarrier", departingCarrier)
                                .putString("lastArriveCarrier", arrivingCarrier)
                                .commit();

                        /* Store the departing and arriving history */
                        HistoryDbAdapter db = new HistoryDbAdapter(getActivity());
                        // Each launch inserts one history row before navigating; the adapter is
                        // opened and closed around that single insert.
                        db.open();
                        db.insertHistory(departStation, arriveStation, departingCarrier,
                                arrivingCarrier);
                        db.close();

                        /* Launch the schedule fragment */
                        args = new Bundle();
                        // SchedulesFragment gets the four station fields, the merged timestamp in
                        // milliseconds and the arriving flag under these keys.
                        args.putString("departingStation", departStation);
                        args.putString("arrivingStation", arriveStation);
                        args.putString("departingCarrier", departingCarrier);
                        args.putString("arrivingCarrier", arrivingCarrier);
                        args.putLong("scheduleTime", dateTime.getTimeInMillis());
                        args.putBoolean("arriving", arriving);
                        TaggedFragment schedulesFragment = new SchedulesFragment();
                        schedulesFragment.setArguments(args);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                R.anim.slide_out_right, R.anim.slide_in_left);
                        // replace, unlike the add used by the station pickers, takes this fragment
                        // off screen. Back pops the entry and brings it back, building its view
                        // again through onCreateView.
                        ft.replace(R.id.fragment_content, schedulesFragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        // Only a positive button is set. Closing the notice any other way launches
                        // nothing, but the code after this block runs either way.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.cross_dialog_title)
                                .setMessage(R.string.cross_dialog_msg)
                                .setPositiveButton(R.string.ok, new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // From here on, this mirrors the same-carrier branch: read
                                        // the radio group, merge date and time, save preferences
                                        // and history, then replace this fragment with
                                        // SchedulesFragment.
                                        dialog.dismiss();
                                        if (rg_departArrive.getCheckedRadioButtonId()
                                                == R.id.arrive_radio)
                                            arriving = true;
                                        else
                                            arriving = false;
                                        Date date = new Date();
                                        Date time = new Date();
                                        try {
                                            date = SimpleDateFormat.getDateInstance()
                                                    .parse(t_date.getText().toString());
                                            time = SimpleDateFormat.getTimeInstance(
                                                    SimpleDateFormat.SHORT).parse(t_time
                                                    .getText().toString());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        Calendar dateCal = Calendar.getInstance();
                                        dateCal.setTime(date);
                                        Calendar timeCal = Calendar.getInstance();
                                        timeCal.setTime(time);
                                        Calendar dateTime = Calendar.getInstance();
                                        // Same merge as the other branch: the calendar date, then
                                        // hour and minute, with the current seconds kept.
                                        dateTime.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
                                        dateTime.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
                                        dateTime.set(Calendar.DAY_OF_MONTH,
                                                dateCal.get(Calendar.DAY_OF_MONTH));
                                        dateTime.set(Calendar.HOUR_OF_DAY,
                                                timeCal.get(Calendar.HOUR_OF_DAY));
                                        dateTime.set(Calendar.MINUTE,
                                                timeCal.get(Calendar.MINUTE));

                                        /* Store the departing and arriving stations for the
                                           next time the user wants to find a schedule */
                                        sp.edit().putString("lastDepartStation", departStation)
                                                .putString("lastArriveStation", arriveStation)
                                                .putString("lastDepartCarrier", departingCarrier)
                                                .putString("lastArriveCarrier", arrivingCarrier)
                                                .commit();

                                        /* Store the departing and arriving history */
                                        HistoryDbAdapter db = new HistoryDbAdapter(getActivity());
                                        db.open();
                                        db.insertHistory(departStation, arriveStation,
                                                departingCarrier, arrivingCarrier);
                                        db.close();

                                        /* Launch the schedule fragment */
                                        Bundle args = new Bundle();
                                        // Same argument keys as the same-carrier branch, so
                                        // SchedulesFragment reads both launches the same way.
                                        args.putString("departingStation", departStation);
                                        args.putString("arrivingStation", arriveStation);
                                        args.putString("departingCarrier", departingCarrier);
                                        args.putString("arrivingCarrier", arrivingCarrier);
                                        args.putLong("scheduleTime", dateTime.getTimeInMillis());
                                        args.putBoolean("arriving", arriving);
                                        TaggedFragment schedulesFragment = new SchedulesFragment();
                                        schedulesFragment.setArguments(args);
                                        FragmentTransaction ft = getActivity()
                                                .getSupportFragmentManager()
                                                .beginTransaction();
                                        ft.setCustomAnimations(R.anim.slide_in_right,
                                                R.anim.slide_out_left, R.anim.slide_out_right,
                                                R.anim.slide_in_left);
                                        ft.replace(R.id.fragment_content, schedulesFragment);
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    }
                        }).show();
                    }

                    // This runs right after the dialog is shown, not after OK, so the activity's
                    // current schedule is set even when the cross-carrier notice is still open.
                    // The arriving flag is read from the radio group, as the OK handler does.
                    Date timeDate = new Date();
                    // Only the time text is parsed here; if parsing fails, timeDate stays at the
                    // current date and time.
                    try {
                        timeDate = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                                .parse(t_time.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The Calendar passed on holds only the parsed time on the time format's
                    // default date, not the chosen date. The host activity must be a
                    // SchedulesActivity, or this cast throws ClassCastException.
                    Calendar time = Calendar.getInstance();
                    time.setTime(timeDate);
                    ((SchedulesActivity) getActivity()).setCurrentSchedule(departStation,
                            arriveStation, departingCarrier, arrivingCarrier, time,
                            rg_departArrive.getCheckedRadioButtonId() == R.id.arrive_radio);
                }
            }
        });

        /* Set initial date/time text following the current date/time */
        Calendar now = Calendar.getInstance();
        // These first texts set the formats that the search button later parses back: the default
        // date instance and the SHORT time instance.
        t_date.setText(SimpleDateFormat.getDateInstance().format(now.getTime()));
        t_time.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                .format(now.getTime()));

        /* Set Schedule Advisory Show to always */
        sp.edit().putBoolean("showAdvisory", true).commit();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).setPageTitle(R.string.search_schedules);

        // The size check stops the menu from being inflated twice into the shared toolbar. onPause
        // clears the menu, so each resume inflates it again.
        if (toolbar.getMenu().size() == 0) {
            toolbar.inflateMenu(R.menu.menu_search_schedule);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Items other than history return false and are left to other handlers.
                    boolean handled = false;
                    switch (menuItem.getItemId()) {
                        case R.id.menu_history:
                            // The history dialog reports the chosen pair to historyListener.
                            SearchHistoryDialogFragment historyFragment =
                                    SearchHistoryDialogFragment.newInstance(historyListener);

                            if (historyFragment != null) {
                                historyFragment
                                        .show(getActivity().getSupportFragmentManager(),
                                                TAG_HISTORY_DIALOG);
                            }
                            handled = true;
                            break;
                    }
                    return handled;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the shared menu lets the next screen install its own. Removing updates stops
        // location delivery while paused, including any request made by the nearby button.
        toolbar.getMenu().clear();
        locationManager.removeUpdates(this);
    }

    /**
     * Sets the name and the carrier together so the swap and the carrier comparison see a matching
     * pair. t_departingEdit is assigned in onCreateView, so the view must already exist.
     */
    public void setDepartingStation(String carrier, String station) {
        t_departingEdit.setText(station);
        departingCarrier = carrier;
    }

    /**
     * Arriving counterpart of setDepartingStation, with the same pairing and the same need for a
     * created view.
     */
    public void setArrivingStation(String carrier, String station) {
        t_arrivingEdit.setText(station);
        arrivingCarrier = carrier;
    }

    /**
     * Each fix dismisses the progress dialog and offers stations near that location. Updates are
     * not removed here, so more fixes that arrive before a station is picked can show the dialog
     * again.
     */
    @Override
    public void onLocationChanged(Location location) {
        ((BaseActivity)getActivity()).dismissProgressDialog();
        NearbyStationsDialogFragment dialog =
                NearbyStationsDialogFragment.newInstance(nearbyListener, location);

        if (dialog != null)
            dialog.show(getActivity().getSupportFragmentManager(), TAG_NEARBY_DIALOG);
    }

    /**
     * Status changes are ignored; the provider chosen in onCreate is not revisited.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * When the provider in use is switched off, the progress dialog is closed and the user is
     * asked whether to open the location settings.
     */
    @Override
    public void onProviderDisabled(String provider) {
        ((BaseActivity)getActivity()).dismissProgressDialog();
        ProviderDialogFragment dialog = ProviderDialogFragment.newInstance();

        if (dialog != null)
            dialog.show(getActivity().getSupportFragmentManager(), TAG_PROVIDER_DIALOG);
    }

    /**
     * Starts from today and sets the picked year, month and day, where the month is zero-based as
     * DatePicker gives it. The result is written in the format the search button parses.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar dateSetCal = Calendar.getInstance();
            dateSetCal.set(Calendar.YEAR, year);
            dateSetCal.set(Calendar.MONTH, monthOfYear);
            dateSetCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            t_date.setText(SimpleDateFormat.getDateInstance().format(dateSetCal.getTime()));
        }
    };

    /**
     * Starts from now and sets only the hour and minute, which are all the SHORT format shows.
     * Example: 9 and 5 come out as the locale's short form of 09:05.
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar timeSetCal = Calendar.getInstance();
            timeSetCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            timeSetCal.set(Calendar.MINUTE, minute);
            t_time.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                    .format(timeSetCal.getTime()));
        }
    };

    /**
     * Checks a picked history pair against the stations database, then starts a new
     * SchedulesActivity with it and finishes the current one, instead of filling in this screen.
     */
    private SearchHistoryDialogFragment.OnSearchSelectedListener historyListener =
            new SearchHistoryDialogFragment.OnSearchSelectedListener() {
        @Override
        public void onSearchSelected(String departStation, String arriveStation,
                                     String departCarrier, String arriveCarrier) {
            Cursor c;
            // Everything starts empty and is filled in only when a lookup finds rows.
            String depart = "", arrive = "", depCarrier = "", arrCarrier = "";
            StationsDbAdapter db = new StationsDbAdapter(getActivity());
            db.open();

            /* If depart station is not in DB, pass empty string */
            c = db.getStation(departStation);
            // If the depart lookup is null or has no rows, all four values stay empty. If depart
            // is found but arrive has zero rows, all four are cleared. If the arrive cursor is
            // null, depart and its carrier are kept and arrive stays empty.
            if (c != null && c.getCount() > 0) {
                depart = departStation;
                depCarrier = departCarrier;

                /* If arrive station is not in DB, pass empty string */
                c.close();
                c = db.getStation(arriveStation);
                if (c != null) {
                    if (c.getCount() > 0) {
                        arrive = arriveStation;
                        arrCarrier = arriveCarrier;
                    } else {
                        depart = arrive = depCarrier = arrCarrier = "";
                    }
                }
            }
            // The last cursor is closed, matching the restore path above.
            if (c != null) {
                c.close();
            }
            db.close();

            // The extras use the same key names as the arguments read in onCreateView, and they
            // may be empty strings.
            Intent schedulesIntent = new Intent(getActivity(), SchedulesActivity.class);
            schedulesIntent.putExtra("departingStation", depart);
            schedulesIntent.putExtra("arrivingStation", arrive);
            schedulesIntent.putExtra("departingCarrier", depCarrier);
            schedulesIntent.putExtra("arrivingCarrier", arrCarrier);
            startActivity(schedulesIntent);
            // Finishing the current activity means Back will not return to this old search screen.
            getActivity().finish();
        }
    };

    private NearbyStationsDialogFragment.OnNearbySelectedListener nearbyListener =
            new NearbyStationsDialogFragment.OnNearbySelectedListener() {
        @Override
        public void onStationSelected(String departStation, String departCarrier) {
            // A nearby pick fills only the departing side. Removing updates here stops any further
            // fixes from opening more nearby dialogs.
            t_departingEdit.setText(departStation);
            departingCarrier = departCarrier;
            locationManager.removeUpdates(ScheduleSearchFragment.this);
        }
    };

    /**
     * Asks whether to open the system location settings: Yes starts that settings screen and No
     * just dismisses. It is a public static nested class with a no-argument newInstance, so the
     * framework can recreate it without a reference to the outer fragment.
     */
    public static class ProviderDialogFragment extends DialogFragment {
        public static ProviderDialogFragment newInstance() {
            return new ProviderDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.provider_disabled_title))
                    .setMessage(getResources().getString(R.string.provider_disabled_msg))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            startActivity(new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }
}
