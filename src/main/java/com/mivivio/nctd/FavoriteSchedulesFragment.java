/*
 * Reads the saved favorite schedules from FavoriteSchedulesDbAdapter into Sched records when the
 * view is created and shows them in a ListView through SchedulesAdapter, with a placeholder view
 * when there are none. Each row shows the stored time in the device's 12- or 24-hour style.
 * Tapping a row opens SchedulesActivity with that route and time. The delete icon asks for
 * confirmation, then deletes the database row by id and removes the item from the adapter.
 */
package com.mivivio.nctd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.db.FavoriteSchedulesDbAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment containing a list of favorite schedules
 */
public class FavoriteSchedulesFragment extends TaggedFragment {
    public static final String TAG = FavoriteSchedulesFragment.class.getSimpleName();

    /**
     * Kept as a field so the delete dialog's listener can remove the confirmed item from the
     * adapter that backs the list.
     */
    private SchedulesAdapter schedulesAdapter;

    /**
     * Called when the Fragment is created. This is where the Fragment is generated from an XML layout fragment and where class variables are initialized.
     * @param inflater          LayoutInflater used to generate fragment from xml structure.
     * @param container         ViewGroup in which to generate the Fragment.
     * @param savedInstanceState    Container giving the Fragment access to the previous instance's saved state.
     * @return  View of the Fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_favorite_schedules, container, false);
        ((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_my_schedules);
        ListView l_schedulesList = (ListView) root.findViewById(R.id.schedules_list);

        // A new database adapter is opened on each view creation and closed once the cursor has
        // been read, so the list always reflects the database at that moment.
        FavoriteSchedulesDbAdapter db = new FavoriteSchedulesDbAdapter(getActivity());
        db.open();
        List<Sched> schedules = new ArrayList<>();
        Cursor searchCursor = db.getFavorites();
        // When getFavorites returns null, the list stays empty and the no_schedules view is shown.
        if (searchCursor != null) {
            try {
                // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop
                // body never runs.
                searchCursor.moveToFirst();
                while (!searchCursor.isAfterLast()) {
                    Sched sched = new Sched();
                    sched.id = searchCursor.getInt(searchCursor.getColumnIndex("_id"));
                    sched.depart = searchCursor.getString(searchCursor.getColumnIndex("depart"));
                    sched.arrive = searchCursor.getString(searchCursor.getColumnIndex("arrive"));
                    sched.departCarrier = searchCursor.getString(searchCursor.getColumnIndex("depart_carrier"));
                    sched.arriveCarrier = searchCursor.getString(searchCursor.getColumnIndex("arrive_carrier"));
                    sched.time = searchCursor.getString(searchCursor.getColumnIndex("time"));
                    // Stored as an int; only the value 1 is treated as an arrive-by time, and any
                    // other value means depart-by.
                    sched.arriving = searchCursor.getInt(searchCursor.getColumnIndex("arriving"));
                    schedules.add(sched);
                    searchCursor.moveToNext();
                }
            } finally {
                // The finally block closes the cursor even if reading a column throws.
                searchCursor.close();
            }
        }
        schedulesAdapter = new SchedulesAdapter(getActivity(),
                R.layout.row_favorite_schedule, schedules);
        l_schedulesList.setAdapter(schedulesAdapter);
        // The empty view is displayed whenever the adapter holds zero items, including after the
        // last row is deleted.
        l_schedulesList.setEmptyView(root.findViewById(R.id.no_schedules));
        db.close();
        return root;
    }

    /**
     * Called when the fragment is visible to the user. This is generally tied to Activity.onResume() of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setPageTitle(R.string.my_schedules);
    }

    /**
     * Private class containing information on a single favorite schedule.
     */
    private class Sched {
        public String depart;           // the name of the departing station since this is stored
        public String arrive;           // the name of the arriving station since this is stored
        public String departCarrier;
        public String arriveCarrier;
        public String time;             // the time as a string
        /**
         * The row's _id from the database, used later to delete exactly this favorite.
         */
        public int id;
        public int arriving;            // whether the provided time is an arriving or departing time
    }

    /**
     * ListAdapter for populating the list of favorite schedules.
     */
    private class SchedulesAdapter extends ArrayAdapter<Sched> {
        private final int resource;
        private final List<Sched> schedules;

        public SchedulesAdapter(Context context, int resource, List<Sched> schedules) {
            super(context, resource, schedules);
            this.resource = resource;
            this.schedules = schedules;
        }

        /**
         * Assigns the data of the schedule at the given position to the contents of the View representing the row item.
         * @param position      int position of row in list.
         * @param convertView   View to populate.
         * @param parent        ViewGroup containing the View.
         * @return  View containing populated data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are recycled through convertView, so every text and listener below must be
                // rebound on each call, or a reused row would keep another position's data.
                convertView = LayoutInflater.from(getActivity()).inflate(resource, null);
            }

            final Sched sched = schedules.get(position);
            boolean arriving = (sched.arriving == 1);
            TextView t_stations = (TextView) convertView.findViewById(R.id.stations);
            final String stations = sched.depart + getResources().getString(R.string.space_to_space) + sched.arrive;
            t_stations.setText(stations);

            // format time
            TextView t_time = (TextView) convertView.findViewById(R.id.time);
            // The stored time has no separator: the last two characters are the minutes and
            // everything before them is the hour. For example, "930" splits into "9" and "30", and
            // "1405" into "14" and "05".
            String time = sched.time;
            int timeLength = time.length();
            int colonIndex = timeLength - 2;
            String hour = time.substring(0, colonIndex);
            String append = "";

            // In 12-hour mode, hour 0 becomes "12" with am, 12 keeps its value with pm, hours
            // above 12 drop by 12 with pm, and the rest get am. For example, "1405" becomes "2"
            // with pm.
            if (!DateFormat.is24HourFormat(getActivity())) {
                int hourInt = Integer.valueOf(hour);

                if (hourInt == 0) {
                    hour = getResources().getString(R.string.twelve);
                    append = getResources().getString(R.string.am);
                } else if (hourInt == 12) {
                    append = getResources().getString(R.string.pm);
                } else if (hourInt > 12) {
                    hour = String.valueOf(hourInt - 12);
                    append = getResources().getString(R.string.pm);
                } else {
                    append = getResources().getString(R.string.am);
                }
            }
            // Joins the hour, colon resource, minutes and suffix, giving "2:05" plus pm in 12-hour
            // mode and "14:05" in 24-hour mode, where append stays empty.
            final String timeString = hour + getResources().getString(R.string.colon) + time.substring(colonIndex, timeLength) + append;
            t_time.setText((arriving ? getResources().getString(R.string.arrive_by) : getResources().getString(R.string.depart_by))
                    + getResources().getString(R.string.single_space) + timeString);

            RelativeLayout rl_text = (RelativeLayout) convertView.findViewById(R.id.text);
            // The listener captures this call's position and reads the schedule again when tapped.
            rl_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Calendar keeps today's date and the current seconds and milliseconds,
                    // and only the hour and minute are replaced. For example, "1405" sets
                    // HOUR_OF_DAY 14 and MINUTE 5.
                    Calendar cal = Calendar.getInstance();
                    String time = schedules.get(position).time;
                    int length = time.length();
                    int end = length - 2;
                    cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, end)));
                    cal.set(Calendar.MINUTE, Integer.valueOf(time.substring(end, length)));
                    Bundle bundle = new Bundle();
                    // These extra keys must match the names SchedulesActivity reads.
                    bundle.putBoolean("goSchedules", true);
                    bundle.putString("departingStation", schedules.get(position).depart);
                    bundle.putString("arrivingStation", schedules.get(position).arrive);
                    bundle.putString("departingCarrier", schedules.get(position).departCarrier);
                    bundle.putString("arrivingCarrier", schedules.get(position).arriveCarrier);
                    bundle.putLong("scheduleTime", cal.getTimeInMillis());
                    bundle.putBoolean("arriving", schedules.get(position).arriving == 1);
                    Intent intent = new Intent(getActivity(), SchedulesActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            ImageView i_delete = (ImageView) convertView.findViewById(R.id.delete);
            // The anonymous listener can only capture final locals, so the arriving flag is copied
            // into one.
            final boolean isArriving = arriving;
            i_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message reuses the stations and timeString already built for the row, so
                    // the dialog names the trip exactly as the row shows it.
                    String message = getResources().getString(R.string.delete_favorite_msg1) + stations
                            + (isArriving ? getResources().getString(R.string.arriving_by) : getResources().getString(R.string.departing_by))
                            + timeString + getResources().getString(R.string.delete_favorite_msg2);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.delete_favorite_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FavoriteSchedulesDbAdapter db = new FavoriteSchedulesDbAdapter(getActivity());
                                    db.open();
                                    // The database row is deleted before the in-memory item is
                                    // removed. The item is found by the position captured when
                                    // this row was bound.
                                    db.deleteFavoriteById(schedules.get(position).id);
                                    db.close();
                                    FavoriteSchedulesFragment.this.schedulesAdapter.remove(FavoriteSchedulesFragment.this.schedulesAdapter.getItem(position));
                                    // Redraws the list so the remaining rows are rebound to their
                                    // new positions and the empty view can appear.
                                    FavoriteSchedulesFragment.this.schedulesAdapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });

            return convertView;
        }
    }
}
