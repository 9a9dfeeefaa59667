/*
 * Shows one saved schedule from the MySchedules list, picked by the "mySchedulePosition" argument,
 * and lets the user edit it in place. onCreateView fills the label, time and station views from
 * the stored MySchedule and wires clicks to a text dialog, two time pickers and a station search
 * screen. The listeners and the two set...Station methods write back only into those views and the
 * two carrier fields. Nothing is stored until saveSchedule reads the views back, checks them and
 * replaces the list entry at the same position. The views must exist, so saveSchedule and the set
 * methods need onCreateView to have run first.
 */
package com.mivivio.nctd;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivivio.android.TaggedFragment;
import com.mivivio.android.TextEditDialogFragment;
import com.mivivio.android.TimePickerFragment;
import com.mivivio.helpers.MySchedules;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.MySchedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * User's saved schedule.
 */
public class MyScheduleFragment extends TaggedFragment {

    public static final String TAG = MyScheduleFragment.class.getSimpleName();
    /**
     * Fragment-manager tags for the label dialog and the two time pickers, passed to show().
     */
    private static final String TAG_LABEL_DIALOG = "labelDialog";
    private static final String DURATION_FROM_PICKER = "durationFromPicker";
    private static final String DURATION_TO_PICKER = "durationToPicker";

    /**
     * Index into the saved schedule list; read in onCreateView and reused by saveSchedule so the
     * edited entry overwrites the one that was shown. Stays 0 when no argument bundle is given.
     */
    private int position;

    /**
     * Only updates the label view; the new text reaches storage when saveSchedule reads it back.
     * It reads t_label at call time, so it works once onCreateView has assigned the view.
     */
    private TextEditDialogFragment.OnTextEditListener labelEditListener = new TextEditDialogFragment.OnTextEditListener() {
        @Override
        public void onTextEdit(String text) {
            t_label.setText(text);
        }
    };

    private TextView t_label;
    private TextView t_departingEdit;
    private TextView t_arrivingEdit;
    private TextView t_durationFrom;
    private TextView t_durationUntil;

    /**
     * Carriers are held here rather than in any view, because the views show only station names;
     * saveSchedule copies them into the new MySchedule.
     */
    private String departingCarrier;
    private String arrivingCarrier;

    public MyScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_schedule, container, false);

        // get fragment arguments
        final Bundle args = getArguments();
        if (args != null) {
            // A missing key also falls back to 0, the first schedule.
            position = args.getInt("mySchedulePosition", 0);
        }

        // get the particular saved schedule
        MySchedule schedule = MySchedules.getInstance(getActivity()).getMySchedules().schedules.get(position);

        departingCarrier = schedule.getDepartingCarrier();
        arrivingCarrier = schedule.getArrivingCarrier();

        // set label field
        t_label = (TextView) root.findViewById(R.id.label);
        t_label.setText(schedule.getLabel());
        t_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextEditDialogFragment labelEditDialog = TextEditDialogFragment.newInstance(
                        labelEditListener,
                        getResources().getString(R.string.label));
                if (labelEditDialog != null) {
                    labelEditDialog.show(
                            getActivity().getSupportFragmentManager(),
                            TAG_LABEL_DIALOG);
                }
            }
        });

        // delete button
        ImageButton ib_deleteSchedule = (ImageButton) root.findViewById(R.id.delete_schedule);
        // The first schedule (position 0) has its delete button hidden.
        if (position == 0) {
            ib_deleteSchedule.setVisibility(View.GONE);
        }

        t_durationFrom = (TextView) root.findViewById(R.id.duration_from);
        // Times are shown in the default locale's short time style, for example 9:05 AM in a US
        // locale; saveSchedule parses this same text back, so the display format and the parse
        // format must stay identical.
        t_durationFrom.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(schedule.getDurationFrom().getTime()));
        t_durationFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker gets its own listener so the chosen time lands in the matching view.
                DialogFragment newFragment = TimePickerFragment.newInstance(durationFromListener);
                newFragment.show(getActivity().getSupportFragmentManager(), DURATION_FROM_PICKER);
            }
        });
        t_durationUntil = (TextView) root.findViewById(R.id.duration_until);
        t_durationUntil.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(schedule.getDurationUntil().getTime()));
        t_durationUntil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = TimePickerFragment.newInstance(durationUntilListener);
                newFragment.show(getActivity().getSupportFragmentManager(), DURATION_TO_PICKER);
            }
        });

        t_departingEdit = (TextView) root.findViewById(R.id.departing_select);
        t_departingEdit.setText(schedule.getDepartingStation());
        t_departingEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "arriving" flag tells StationSearchFragment which end is being chosen: false
                // here, true for the arriving field. The search screen is added over
                // fragment_content and put on the back stack, so Back returns to this form with
                // its unsaved edits.
                Bundle args = new Bundle();
                args.putBoolean("arriving", false);
                TaggedFragment departFragment = new StationSearchFragment();
                departFragment.setArguments(args);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_content, departFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        t_arrivingEdit = (TextView) root.findViewById(R.id.arriving_select);
        t_arrivingEdit.setText(schedule.getArrivingStation());
        t_arrivingEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("arriving", true);
                TaggedFragment arriveFragment = new StationSearchFragment();
                arriveFragment.setArguments(args);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_content, arriveFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return root;
    }

    /**
     * Returns false and stores nothing when the form is invalid; otherwise builds a fresh
     * MySchedule from the views and the carrier fields and replaces the entry at position.
     */
    public boolean saveSchedule() {
        boolean validInput = true;

        String label = t_label.getText().toString();
        String departStation = t_departingEdit.getText().toString();
        String arriveStation = t_arrivingEdit.getText().toString();
        String fromText = t_durationFrom.getText().toString();
        String untilText = t_durationUntil.getText().toString();

        // input verification
        if (Utilities.isNullOrEmpty(label) ||
                Utilities.isNullOrEmpty(departStation) ||
                Utilities.isNullOrEmpty(arriveStation) ||
                departStation.equalsIgnoreCase(arriveStation) ||
                fromText.contentEquals(untilText)) {

            // Reached for a blank label or station, the same station at both ends ignoring case
            // (e.g. "Central" and "CENTRAL"), or equal start and end times, compared as their
            // displayed text.
            validInput = false;

        } else {

            // get a representation of the selected schedule
            MySchedule savedSchedule = new MySchedule();
            savedSchedule.setLabel(label);

            // need to build Date for Calendar
            Date durationFromDate = new Date();
            Date durationToDate = new Date();
            // The parsed Date carries only the time of day; its date part comes from the parser's
            // defaults, not from today. If parsing fails, the value stays at the current moment
            // from new Date().
            try {
                durationFromDate = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).parse(fromText);
                durationToDate = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).parse(untilText);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // build Calendars
            Calendar durationFromCal = Calendar.getInstance();
            durationFromCal.setTime(durationFromDate);

            Calendar durationToCal = Calendar.getInstance();
            durationToCal.setTime(durationToDate);

            savedSchedule.setDurationFrom(durationFromCal);
            savedSchedule.setDurationUntil(durationToCal);

            savedSchedule.setDepartingCarrier(departingCarrier);
            savedSchedule.setArrivingCarrier(arrivingCarrier);

            savedSchedule.setDepartingStation(departStation);
            savedSchedule.setArrivingStation(arriveStation);

            // save schedules
            ArrayList<MySchedule> schedules = MySchedules.getInstance(getActivity()).getMySchedules().schedules;
            // Overwrites in place, so the list size and the positions of other schedules do not
            // change; the list is then handed to MySchedules and committed.
            schedules.set(position, savedSchedule);
            MySchedules.setMySchedules(schedules);
            MySchedules.getInstance(getActivity()).commitMySchedules();
        }

        return validInput;
    }

    // time picker listeners
    private TimePickerDialog.OnTimeSetListener durationFromListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // get Calendar for set hour and minute
            Calendar timeSetCal = Calendar.getInstance();
            // Only hour and minute are set; seconds and the date stay at the current moment, and
            // the short time format drops them when shown.
            timeSetCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            timeSetCal.set(Calendar.MINUTE, minute);

            // format and set ui text
            t_durationFrom.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(timeSetCal.getTime()));

            Date durationFromDate = new Date();
            try {
                durationFromDate = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).parse(t_durationFrom.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar durationFromCal = Calendar.getInstance();
            durationFromCal.setTime(durationFromDate);
        }
    };
    
    /**
     * Same steps as the from listener, writing into the until view.
     */
    private TimePickerDialog.OnTimeSetListener durationUntilListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // get Calendar for set hour and minute
            Calendar timeSetCal = Calendar.getInstance();
            timeSetCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            timeSetCal.set(Calendar.MINUTE, minute);

            // format and set ui text
            t_durationUntil.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(timeSetCal.getTime()));

            Date durationUntilDate = new Date();
            try {
                durationUntilDate = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).parse(t_durationUntil.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar durationUntilCal = Calendar.getInstance();
            durationUntilCal.setTime(durationUntilDate);
        }
    };

    /**
     * Updates both halves of a departing choice: the carrier field used by saveSchedule and the
     * station text shown and read back on save. Needs onCreateView to have run, since
     * t_departingEdit is assigned there.
     */
    public void setDepartingStation(String carrier, String station) {
        departingCarrier = carrier;
        t_departingEdit.setText(station);
    }

    /**
     * Arriving counterpart of setDepartingStation, with the same precondition.
     */
    public void setArrivingStation(String carrier, String station) {
        arrivingCarrier = carrier;
        t_arrivingEdit.setText(station);
    }

}
