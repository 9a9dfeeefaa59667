/*
 * Shows one saved schedule. onCreateView reads the row whose id comes in the arguments and fills
 * the header, stop rows, duration, fares, delay and transfer notes. It also keeps the carrier,
 * stations, date, joined train numbers and joined transfer stations in fields. The buttons use
 * those fields to start stop-list, map or branch lookups, each through its own ThreadHandler,
 * whose listener reacts when the lookup ends. The handlers get their listeners in onCreate, are
 * given the activity and resumed in onResume, are paused in onPause and have their activity
 * cleared in onDestroy. Stop-list success opens TransitStopsFragment, map success opens
 * TripMapActivity, and branch success offers a chat picker that opens ChatFragment.
 */
package com.mivivio.nctd;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TripMapActivity;
import com.mivivio.db.SchedulesDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.nctd.ChatSelectDialogFragment.OnChatSelectedListener;
import com.mivivio.services.GetBranchesService;
import com.mivivio.services.GetTransitStopsService;
import com.mivivio.services.ThreadHandler;
import com.mivivio.services.ThreadHandler.ThreadListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class TransitDetailsFragment extends TaggedFragment {

	/**
	 * Tag under which the branch chat picker dialog is shown.
	 */
	private static final String TAG_CHAT_DIALOG = "chatDialog";

	/**
	 * Month and day without leading zeros, shown after the station pair in the header.
	 */
	private static final SimpleDateFormat SHORT_DATE = new SimpleDateFormat("M/d", AppConstants.getLocale());
	/**
	 * Matches each '|' that is followed by another '|' or by the end of the text, so replacing
	 * matches with nothing drops doubled and trailing separators: "A||B" becomes "A|B" and "A|B||"
	 * becomes "A|B"; a separator before the first item stays, so "|B" is unchanged.
	 */
	private static final Pattern EMPTY_FINDER = Pattern.compile("\\|(?=\\||$)");

	/**
	 * One handler per kind of lookup, so each result reaches the listener that knows what to do
	 * with it.
	 */
	private ThreadHandler getStopsHandler = new ThreadHandler();
	private ThreadHandler getStopsForMapHandler = new ThreadHandler();
	private ThreadHandler getBranchesHandler = new ThreadHandler();

	/**
	 * Container of the stop rows; rows are inserted at index 0, so the last one added is shown on
	 * top.
	 */
	private LinearLayout l_stops;

	/**
	 * Values copied from the schedule row in onCreateView and read later by the click handlers and
	 * listeners.
	 */
	private String carrier;
	private String station1;
	private String station1Time;
	private String station2;
	private String station2Time;
	private String departStation;
	private String arriveStation;
	/**
	 * Transfer station names joined with '|' and cleaned by EMPTY_FINDER; handed to
	 * GetTransitStopsService and to TransitStopsFragment.
	 */
	private String transferStations;
	/**
	 * Train numbers 1 to 7 joined the same way; used by the stop and branch lookups for trips that
	 * are not cross-carrier.
	 */
	private String transitNumbers;
	/**
	 * Service day in milliseconds as stored in the row; turned into a Calendar for each lookup and
	 * formatted for the header.
	 */
	private long serviceDate;
	/**
	 * Read from the arguments; decides which two values the stop lookups receive, whether the chat
	 * button fetches branches, and whether transfer notes show.
	 */
	private boolean crossCarrier;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the device sensor decide orientation while this screen is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Listeners are set before the view exists, so any lookup a button starts already has
		// somewhere to report.
		getStopsHandler.listener = new GetStopsListener();
		getStopsForMapHandler.listener = new GetStopsForMapListener();
		getBranchesHandler.listener = new GetBranchesListener();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_transit_details, container, false);
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_transit_details);

		l_stops = (LinearLayout) root.findViewById(R.id.stops);

		// These defaults stand when no arguments arrive or no row matches; the transfer locals
		// then stay empty strings, which createStopInfo skips.
		long id = 0;
		String transferStation1 = "";
		String transferStation1Time = "";
		String transferStation2 = "";
		String transferStation2Time = "";
		String transferStation3 = "";
		String transferStation3Time = "";
		String transferStation4 = "";
		String transferStation4Time = "";
		String transferStation5 = "";
		String transferStation5Time = "";
		String transportNumber = "";
		String trackNumber = "";
		String fares = "";
		String duration = "";
		String delay = "";
		String transferNotes = "";

		Bundle args = getArguments();
		if (args != null) {
			id = args.getLong("id", 0);
			crossCarrier = args.getBoolean("crossCarrier");
		}

		SchedulesDbAdapter db = new SchedulesDbAdapter(getActivity());

		if (db != null) {
			try {
				db.open();

				// Only the first row of the result is read.
				Cursor cursor = db.getScheduleById(id);
				if(cursor.moveToFirst()) {
					int carrierColumn = cursor.getColumnIndexOrThrow("Carrier");
					int serviceDateColumn = cursor.getColumnIndexOrThrow("ServiceDate");

					int station1Column = cursor.getColumnIndexOrThrow("Station1");
					int station1TimeColumn = cursor.getColumnIndexOrThrow("Station1Time");
					int station2Column = cursor.getColumnIndexOrThrow("Station2");
					int station2TimeColumn = cursor.getColumnIndexOrThrow("Station2Time");

					int transferStation1Column = cursor.getColumnIndexOrThrow("TransferStation1");
					int transferStation1TimeColumn = cursor.getColumnIndexOrThrow("TransferStation1Time");
					int transferStation2Column = cursor.getColumnIndexOrThrow("TransferStation2");
					int transferStation2TimeColumn = cursor.getColumnIndexOrThrow("TransferStation2Time");
					int transferStation3Column = cursor.getColumnIndexOrThrow("TransferStation3");
					int transferStation3TimeColumn = cursor.getColumnIndexOrThrow("TransferStation3Time");
					int transferStation4Column = cursor.getColumnIndexOrThrow("TransferStation4");
					int transferStation4TimeColumn = cursor.getColumnIndexOrThrow("TransferStation4Time");
					int transferStation5Column = cursor.getColumnIndexOrThrow("TransferStation5");
					int transferStation5TimeColumn = cursor.getColumnIndexOrThrow("TransferStation5Time");

					int durationColumn = cursor.getColumnIndexOrThrow("Duration");
					int faresTextColumn = cursor.getColumnIndexOrThrow("FaresText");
					int delayTextColumn = cursor.getColumnIndexOrThrow("DelayText");
					int trackColumn = cursor.getColumnIndexOrThrow("Track");
					int trainNumber1Column = cursor.getColumnIndexOrThrow("TrainNumber1");
					int trainNumber2Column = cursor.getColumnIndexOrThrow("TrainNumber2");
					int trainNumber3Column = cursor.getColumnIndexOrThrow("TrainNumber3");
					int trainNumber4Column = cursor.getColumnIndexOrThrow("TrainNumber4");
					int trainNumber5Column = cursor.getColumnIndexOrThrow("TrainNumber5");
					int trainNumber6Column = cursor.getColumnIndexOrThrow("TrainNumber6");
					int trainNumber7Column = cursor.getColumnIndexOrThrow("TrainNumber7");

					int crossCarrierNotesColumn = cursor.getColumnIndexOrThrow("CrossCarrierNotes");

					serviceDate = cursor.getLong(serviceDateColumn);

					transportNumber = cursor.getString(trainNumber1Column);
					trackNumber = cursor.getString(trackColumn);
					station1 = cursor.getString(station1Column);
					station1Time = cursor.getString(station1TimeColumn);
					station2 = cursor.getString(station2Column);
					station2Time = cursor.getString(station2TimeColumn);
					transferStation1 = cursor.getString(transferStation1Column);
					transferStation1Time = cursor.getString(transferStation1TimeColumn);
					transferStation2 = cursor.getString(transferStation2Column);
					transferStation2Time = cursor.getString(transferStation2TimeColumn);
					transferStation3 = cursor.getString(transferStation3Column);
					transferStation3Time = cursor.getString(transferStation3TimeColumn);
					transferStation4 = cursor.getString(transferStation4Column);
					transferStation4Time = cursor.getString(transferStation4TimeColumn);
					transferStation5 = cursor.getString(transferStation5Column);
					transferStation5Time = cursor.getString(transferStation5TimeColumn);
					// Line breaks become spaces so the fares text runs on after its label as one
					// line.
					fares = cursor.getString(faresTextColumn).replace("\n", " ");
					duration = cursor.getString(durationColumn);
					delay = cursor.getString(delayTextColumn);
					transferNotes = cursor.getString(crossCarrierNotesColumn);

					// properties needed for launching maps/etc. intents
					this.carrier = cursor.getString(carrierColumn);
					departStation = cursor.getString(station1Column);
					arriveStation = cursor.getString(station2Column);
					// Same clean-up as for transferStations: with numbers 12 and 34 and five empty
					// slots, "12|34|||||" becomes "12|34".
					transitNumbers = EMPTY_FINDER.matcher(
						cursor.getString(trainNumber1Column) + "|"
						+ cursor.getString(trainNumber2Column) + "|"
						+ cursor.getString(trainNumber3Column) + "|"
						+ cursor.getString(trainNumber4Column) + "|"
						+ cursor.getString(trainNumber5Column) + "|"
						+ cursor.getString(trainNumber6Column) + "|"
						+ cursor.getString(trainNumber7Column)
					).replaceAll("");
				}
				cursor.close();
			} finally {
				// The database is closed here even if a column lookup throws.
				db.close();
			}
		}

		TextView t_date = (TextView) root.findViewById(R.id.date);
		// Header reads "<depart> - <arrive> <month>/<day>" using the stored service day.
		t_date.setText(station1 + " - " + station2 + " " + SHORT_DATE.format(new Date(serviceDate)));

		// Rows are added bottom-up because each one is inserted at the top: arrival first, then
		// transfers 5 down to 1, then departure, and the train/track line last. On screen this
		// reads train line, departure, transfers 1 to 5, arrival.
		createStopInfo(station2Time, getResources().getString(R.string.arrive), station2);
		createStopInfo(transferStation5Time, getResources().getString(R.string.transfer), transferStation5);
		createStopInfo(transferStation4Time, getResources().getString(R.string.transfer), transferStation4);
		createStopInfo(transferStation3Time, getResources().getString(R.string.transfer), transferStation3);
		createStopInfo(transferStation2Time, getResources().getString(R.string.transfer), transferStation2);
		createStopInfo(transferStation1Time, getResources().getString(R.string.transfer), transferStation1);
		createStopInfo(station1Time, getResources().getString(R.string.depart), station1);
		createTransportInfo(transportNumber, trackNumber);

		TextView t_duration = (TextView) root.findViewById(R.id.duration);
		// Duration is stored as hours:minutes; "1:25" becomes "1h25" and then "1h25m" after the
		// label.
		t_duration.setText(getResources().getString(R.string.duration) + duration.replace(':', 'h') + "m");

		TextView t_fares = (TextView) root.findViewById(R.id.fares);
		t_fares.setText(getResources().getString(R.string.fares) + fares);

		TextView t_delay = (TextView) root.findViewById(R.id.delay);
		// Without delay text the view is hidden entirely rather than left as a blank line.
		if (Utilities.isNullOrEmpty(delay)) {
			t_delay.setVisibility(View.GONE);
		} else {
			t_delay.setVisibility(View.VISIBLE);
			t_delay.setText(delay);
		}

		TextView t_transferNotes = (TextView) root.findViewById(R.id.transfer_notes);
		// Transfer notes appear only for cross-carrier trips that have some.
		if (crossCarrier && !Utilities.isNullOrEmpty(transferNotes)) {
			t_transferNotes.setVisibility(View.VISIBLE);
			t_transferNotes.setText(transferNotes);
		} else {
			t_transferNotes.setVisibility(View.GONE);
		}

		// join the transfer stations and clear the empty separators
		transferStations = EMPTY_FINDER.matcher(
			transferStation1 + "|"
			+ transferStation2 + "|"
			+ transferStation3 + "|"
			+ transferStation4 + "|"
			+ transferStation5
		).replaceAll("");

		Button b_transitStops = (Button) root.findViewById(R.id.transit_stops);
		// Opens the stop list: shows progress, then starts the lookup whose outcome goes to
		// GetStopsListener.
		b_transitStops.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).showProgressDialog();
				Calendar serviceCal = Calendar.getInstance();
				serviceCal.setTimeInMillis(serviceDate);

				GetTransitStopsService stopsService;
				
				// Cross-carrier trips pass the depart and arrive times in the last two slots;
				// other trips pass the joined train numbers and transfer stations.
				if (crossCarrier) {
					stopsService = new GetTransitStopsService(
						getActivity(), getStopsHandler, carrier, departStation, arriveStation, serviceCal, station1Time, station2Time
					);
				} else {
					stopsService = new GetTransitStopsService(
						getActivity(), getStopsHandler, carrier, departStation, arriveStation, serviceCal, transitNumbers, transferStations
					);
				}

				stopsService.execute();
			}
		});

		Button b_tripMap = (Button) root.findViewById(R.id.trip_map);
		// Same lookup as the stop-list button, but reported to GetStopsForMapListener, which opens
		// the map instead.
		b_tripMap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).showProgressDialog();
				Calendar serviceCal = Calendar.getInstance();
				serviceCal.setTimeInMillis(serviceDate);

				GetTransitStopsService stopsService;
				
				if (crossCarrier) {
					stopsService = new GetTransitStopsService(
						getActivity(), getStopsForMapHandler, carrier, departStation, arriveStation, serviceCal, station1Time, station2Time
					);
				} else {
					stopsService = new GetTransitStopsService(
						getActivity(), getStopsForMapHandler, carrier, departStation, arriveStation, serviceCal, transitNumbers, transferStations
					);
				}

				stopsService.execute();
			}
		});

		Button b_purchaseTickets = (Button) root.findViewById(R.id.purchase_tickets);
		// The purchase and chat buttons may be absent from the inflated layout, hence the null
		// checks.
		if (b_purchaseTickets != null) {
			b_purchaseTickets.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the two station names travel to TicketPurchaseActivity.
					Bundle args = new Bundle();
					args.putString("departingStation", station1);
					args.putString("arrivingStation", station2);
					Intent intent = new Intent(getActivity(), TicketPurchaseActivity.class);
					intent.putExtras(args);
					startActivity(intent);
				}
			});
		}

		Button b_chat = (Button) root.findViewById(R.id.chat_button);
		if (b_chat != null) {
			b_chat.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (crossCarrier) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.addToBackStack(null);
						ft.commit();
					} else {
						((BaseActivity) getActivity()).showProgressDialog();
						// For trips that are not cross-carrier, chat first fetches the branches
						// for this carrier, date and train numbers, and GetBranchesListener
						// carries on from there.
						Calendar schedCal = Calendar.getInstance();
						schedCal.setTimeInMillis(serviceDate);

						GetBranchesService branchesService = new GetBranchesService(
							getActivity(), getBranchesHandler, carrier, schedCal, transitNumbers
						);

						branchesService.execute();
					}
				}
			});
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each handler is given the activity now hosting the fragment before being resumed, since
		// the screen may be recreated on rotation.
		getStopsHandler.setActivity(getActivity());
		getStopsHandler.resume();
		getStopsForMapHandler.setActivity(getActivity());
		getStopsForMapHandler.resume();
		getBranchesHandler.setActivity(getActivity());
		getBranchesHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		getStopsHandler.pause();
		getStopsForMapHandler.pause();
		getBranchesHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the activity leaves the handlers with no reference to it once the fragment is
		// gone.
		getStopsHandler.setActivity(null);
		getStopsForMapHandler.setActivity(null);
		getBranchesHandler.setActivity(null);
	}

	/**
	 * Reports the branch lookup: on success it offers the branches from NctdRuntimeData in a
	 * picker; on error it only dismisses the progress dialog.
	 */
	private class GetBranchesListener implements ThreadListener {

		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();

			// let the user pick a branch chat
			ChatSelectDialogFragment chatDialog = ChatSelectDialogFragment.newInstance(
				chatListener, NctdRuntimeData.getInstance().getBranches(), carrier
			);
			// No picker is shown when newInstance returns null.
			if (chatDialog != null) {
				chatDialog.show(getActivity().getSupportFragmentManager(), TAG_CHAT_DIALOG);
			}
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * Receives the chosen branch's link and title and opens ChatFragment in the content area under
	 * ChatFragment.TAG, with back navigation returning here.
	 */
	private OnChatSelectedListener chatListener = new OnChatSelectedListener() {

		@Override
		public void onChatSelected(String conversationLink, String title) {
			Bundle args = new Bundle();
			args.putString("conversationLink", conversationLink);
			args.putString("title", title);

			TaggedFragment chatFragment = new ChatFragment();
			chatFragment.setArguments(args);

			// replace with the chat fragment and add to the back stack
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_content, chatFragment, ChatFragment.TAG);
			ft.addToBackStack(null);
			ft.commit();
		}
	};

	/**
	 * Handles the stop-list result. The keys set here are the ones TransitStopsFragment reads; the
	 * stops themselves come from RuntimeData, not from these arguments.
	 */
	private class GetStopsListener implements ThreadListener {

		@Override
		public void threadSuccess() {
			Bundle args = new Bundle();
			args.putString("departingStation", departStation);
			args.putString("arrivingStation", arriveStation);
			args.putString("transferStations", transferStations);

			TaggedFragment stopsFragment = new TransitStopsFragment();
			stopsFragment.setArguments(args);

			// replace with the stops fragment and add to the back stack
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_content, stopsFragment);
			ft.addToBackStack(null);
			ft.commit();
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

		@Override
		public void threadError(Message message) {
			// A base error shows no alert here, as the handler alerts on it itself; the progress
			// dialog is still dismissed in every case.
			if (message.arg1 != AppConstants.THREAD_BASE_ERROR) {
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.transit_stop_error_title)
					.setMessage(R.string.transit_stops_error_msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * Handles the map lookup: on success it opens TripMapActivity with no extras; on error it
	 * follows the same alert rule as GetStopsListener.
	 */
	private class GetStopsForMapListener implements ThreadListener {

		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();

			Intent intent = new Intent(getActivity(), TripMapActivity.class);
			startActivity(intent);
		}

		@Override
		public void threadError(Message message) {
			if (message.arg1 != AppConstants.THREAD_BASE_ERROR) {
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.transit_stop_error_title)
					.setMessage(R.string.transit_stops_error_msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * Adds one line above all stop rows: "Train #12 on Track 3", "Train #12" or "Track 3",
	 * depending on which values are present, and nothing when both are empty.
	 */
	private void createTransportInfo(String transportNumber, String trackNumber) {
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		TextView vehNum = new TextView(getActivity());
		vehNum.setLayoutParams(textParams);
		vehNum.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		// getDimension returns pixels while setTextSize(float) expects scaled units, so dividing
		// by density converts back: 24px at density 1.5 gives 16.
		vehNum.setTextSize(getResources().getDimension(R.dimen.text_body)
				/ getResources().getDisplayMetrics().density);

		StringBuilder vehNumText = new StringBuilder();
		if (!Utilities.isNullOrEmpty(transportNumber)) {
			vehNumText.append("Train #" + transportNumber);
		}

		if (!Utilities.isNullOrEmpty(trackNumber)) {
			// Train #N on Track X
			if (vehNumText.length() > 0)
				vehNumText.append(" on Track " + trackNumber);
			// Track X
			else
				vehNumText.append("Track " + trackNumber);
		}
		
		if (vehNumText.length() > 0) {
			vehNum.setText(vehNumText.toString());
			l_stops.addView(vehNum, 0);
		}
	}

	/**
	 * Adds a row with the time and "prefix station" at the top of l_stops, skipping it when the
	 * station is null or empty; the time is shown as stored.
	 */
	private void createStopInfo(String time, String prefix, String station) {
		if (!Utilities.isNullOrEmpty(station)) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.row_stop_detail, null);
			TextView t_time = (TextView) view.findViewById(R.id.stop_time);
			t_time.setText(time);
			TextView t_name = (TextView) view.findViewById(R.id.stop_name);
			t_name.setText(prefix + " " + station);
			l_stops.addView(view, 0);
		}
	}
}
