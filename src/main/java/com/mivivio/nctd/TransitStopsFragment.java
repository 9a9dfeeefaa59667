/*
 * Lists the stops of a looked-up trip. onCreate picks a 12- or 24-hour format from the device
 * setting. onCreateView then builds one row per stop held by RuntimeData, marks the depart,
 * transfer and arrive stations with icons and shows each stop's time reformatted. Station names
 * arrive in the arguments, with the transfer stations joined by '|'.
 */
package com.mivivio.nctd;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivio.android.TaggedFragment;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.xml.data.TransitStop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class TransitStopsFragment extends TaggedFragment {

	/**
	 * Stop times are parsed with this pattern, e.g. "14:05:00"; timeFormat then shows that as
	 * "14:05", or as "2:05" followed by the locale's AM/PM marker.
	 */
	private static final SimpleDateFormat WS_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", AppConstants.getLocale());

	private SimpleDateFormat timeFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// determine 12 or 24-hour clock format based on user's type settings
		if (DateFormat.is24HourFormat(getActivity())) {
			timeFormat = new SimpleDateFormat("H:mm", AppConstants.getLocale());
		} else {
			timeFormat = new SimpleDateFormat("h:mma", AppConstants.getLocale());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_transit_stops, container, false);

		String departStation = "";
		String arriveStation = "";
		String transStations = "";

		Bundle args = getArguments();

		if (args != null) {
			departStation = args.getString("departingStation");
			arriveStation = args.getString("arrivingStation");
			transStations = args.getString("transferStations");
		}

		// Splitting on '|' undoes the joining done by the details screen; an empty string yields
		// one empty entry.
		List<String> transferStations = Arrays.asList(transStations.split("\\|"));
		List<TransitStop> transitStops = RuntimeData.getInstance().getTransitStops();

		LinearLayout l_transitStops = (LinearLayout) root.findViewById(R.id.stops_layout);

		for (TransitStop stop : transitStops) {
			View v = inflater.inflate(R.layout.row_transit_stop, null);

			ImageView trainStopImageView = (ImageView) v.findViewById(R.id.stop_icon);
			// The checks run in order, so a station that is both the departure and a transfer gets
			// the first-stop icon; stops that match none keep the layout's default image.
			if (departStation.equals(stop.getStation())) {
				trainStopImageView.setImageResource(R.drawable.train_stop_first);
			} else if (transferStations.contains(stop.getStation())) {
				trainStopImageView.setImageResource(R.drawable.train_stop_transfer);
			} else if (arriveStation.equals(stop.getStation())) {
				trainStopImageView.setImageResource(R.drawable.train_stop_last);
			}

			TextView t_stopLabel = (TextView) v.findViewById(R.id.stop_label);
			t_stopLabel.setText(stop.getStation());

			TextView t_stopTime = (TextView) v.findViewById(R.id.stop_time);
			try {
				t_stopTime.setText(timeFormat.format(WS_TIME_FORMAT.parse(stop.getTime())));
			} catch (ParseException e) {
				MyLog.e("TransitStopsFragment", e.getMessage());
			}

			l_transitStops.addView(v);
		}

		return root;
	}
}
