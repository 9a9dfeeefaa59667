/*
 * Shows the timetable for one station-to-station search, along with a split-flap animation of the
 * two station names. The search criteria come from the fragment arguments. A session check starts
 * a chain of services, each reporting to its own ThreadHandler, whose listener runs the next
 * service or reloads rows from SchedulesDbAdapter into the list. The listeners and the
 * Earlier/Later buttons share the cursor field and the scheduleCal search time. They also mirror
 * the shown cursor and the search string into the NctdRuntimeData singleton, so a recreated
 * fragment can reuse the rows for an identical search.
 */
package com.mivivio.nctd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.db.FavoriteSchedulesDbAdapter;
import com.mivivio.db.SchedulesDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.SplitFlapView;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.CheckSessionIdService;
import com.mivivio.services.GetSchedulesService;
import com.mivivio.services.GetSessionIdService;
import com.mivivio.services.ThreadHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The five ThreadHandlers belong to each instance. Their listeners are attached in onCreate, they
 * are bound to the activity and resumed in onResume, paused in onPause, and unbound in onDestroy.
 */
public class SchedulesFragment extends TaggedFragment {
	private Toolbar toolbar;

	private LinearLayout splitFlap1;
	private LinearLayout splitFlap2;

	/**
	 * Rebuilt on every animation run: all first-line flaps in character order, followed by all
	 * second-line flaps.
	 */
	private final List<SplitFlapView> splitFlaps = new ArrayList<SplitFlapView>();

	private SchedulesCursorAdapter schedulesAdapter;
	private ListView l_schedulesList;
	private TextView t_noSchedules;
	/**
	 * The cursor currently bound to the list. Each listener replaces it, and changeCursor closes
	 * the one it replaces. It is also stored in NctdRuntimeData for reuse, and it is closed in
	 * onDestroy.
	 */
	private Cursor cursor;

	// Variables passed from search page.
	private String departingStation;
	/**
	 * All of these except departingStation are read from the arguments in onCreateView.
	 */
	private String arrivingStation;
	private String departingCarrier;
	private String arrivingCarrier;
	/**
	 * The carrier key sent to GetSchedulesService and to SchedulesDbAdapter.getSchedules. It is
	 * departingCarrier alone when both carriers match ignoring case; otherwise the two are
	 * concatenated, for example "A" and "B" give "AB".
	 */
	private String combinedCarrier;
	private long scheduleTime;
	private boolean arriving;
	/**
	 * True when the carriers differ. It is passed to TransitDetailsFragment when a row is tapped.
	 */
	private boolean crossCarrier;
	/**
	 * Set in onPause and cleared in onResume. SplitFlapAsyncTask reads it so that it builds no
	 * views while the fragment is paused.
	 */
	private boolean paused;

	/**
	 * There is one handler per service call site, so each result reaches the listener for its own
	 * step of the chain.
	 */
	private ThreadHandler checkSessionIdHandler = new ThreadHandler();
	private ThreadHandler getSessionIdHandler = new ThreadHandler();
	private ThreadHandler getSchedulesHandler = new ThreadHandler();
	private ThreadHandler getEarlierSchedulesHandler = new ThreadHandler();
	private ThreadHandler getLaterSchedulesHandler = new ThreadHandler();

	/**
	 * The search time handed to every GetSchedulesService. The Earlier/Later buttons and the retry
	 * listeners shift it in place, so each retry starts from the time the previous request used.
	 */
	private Calendar scheduleCal;

	/**
	 * These are static, so the counts are shared by every instance of the fragment rather than
	 * belonging to one screen. Each press of Earlier or Later starts its count again at 0.
	 */
	private static int earlierRetryCount;
	private static int laterRetryCount;
	/**
	 * A retry happens only while the count is below 2. Counts of 0 and 1 therefore each trigger
	 * another request, and a count of 2 shows whatever the database holds.
	 */
	private static final int RETRY_LIMIT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The toolbar may be null, so every menu operation below is guarded.
		toolbar = ((BaseActivity) getActivity()).getToolbar();

		// Create thread handlers.
		checkSessionIdHandler.listener = new CheckSessionIdListener();
		// Listeners are attached here, before onCreateView starts any service, so the first
		// callbacks always have a target.
		getSessionIdHandler.listener = new GetSessionIdListener();
		getSchedulesHandler.listener = new GetSchedulesListener();
		getEarlierSchedulesHandler.listener = new GetEarlierSchedulesListener();
		getLaterSchedulesHandler.listener = new GetLaterSchedulesListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_schedules, container, false);

		// NOSENSOR keeps the screen in the device's natural orientation and ignores the rotation
		// sensor.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_schedules);

		// Build a search string from the passed data.
		String tagString = "";

		// Get the search criteria and determine if this is normal or reverse.
		Bundle args = getArguments();
		// tagString concatenates every criterion, so changing any one of them yields a different
		// string. For example, stations "X" and "Y", carriers "A" and "A", time 1000 and arriving
		// false give "XYAA1000false".
		if (args != null) {
			departingStation = args.getString("departingStation");
			arrivingStation = args.getString("arrivingStation");
			departingCarrier = args.getString("departingCarrier");
			arrivingCarrier = args.getString("arrivingCarrier");
			scheduleTime = args.getLong("scheduleTime");
			arriving = args.getBoolean("arriving");

			tagString = departingStation + arrivingStation + departingCarrier + arrivingCarrier +
					String.valueOf(scheduleTime) + String.valueOf(arriving);
		}

		// Determine the combined carrier if the transit is cross-carrier and set the boolean.
		if (departingCarrier.equalsIgnoreCase(arrivingCarrier)) {
			// With the same carrier on both ends, the key is just that carrier and the search is
			// not cross-carrier.
			combinedCarrier = departingCarrier;
			crossCarrier = false;
		} else {
			combinedCarrier = departingCarrier + arrivingCarrier;
			crossCarrier = true;
		}

		splitFlap1 = (LinearLayout) rootView.findViewById(R.id.split_flap_1);
		splitFlap2 = (LinearLayout) rootView.findViewById(R.id.split_flap_2);
		t_noSchedules = (TextView) rootView.findViewById(R.id.no_schedules);

		// The adapter starts without a cursor; rows appear only once changeCursor is called,
		// either from the saved cursor below or from a listener.
		schedulesAdapter = new SchedulesCursorAdapter(getActivity(), null);
		l_schedulesList = (ListView) rootView.findViewById(R.id.schedules_list);
		l_schedulesList.setAdapter(schedulesAdapter);
		l_schedulesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The id here is the value CursorAdapter reports for the tapped row, taken from
				// the cursor's _id column. The details fragment uses it together with crossCarrier
				// to look up the trip.
				Bundle args = new Bundle();
				args.putLong("id", id);
				args.putBoolean("crossCarrier", crossCarrier);

				TransitDetailsFragment detailsFragment = new TransitDetailsFragment();
				detailsFragment.setArguments(args);

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// The four animations are, in order: enter and exit for this transaction, then
				// pop-enter and pop-exit for when Back reverses it.
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right,
						R.anim.slide_in_left);
				ft.replace(R.id.fragment_content, detailsFragment);
				// Adding to the back stack makes Back return to this list instead of leaving the
				// activity.
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		// When the user presses the Earlier button, search from the first listed departure,
		// or go back 2 hours if nothing is listed.
		Button b_earlier = (Button) rootView.findViewById(R.id.earlier);
		// The reply goes to getEarlierSchedulesHandler, whose listener compares the new first
		// departure with the current one and may retry further back.
		b_earlier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((BaseActivity) getActivity()).showProgressDialog();
				earlierRetryCount = 0;

				// If the list's first row departs at 8:15, the search restarts at 8:15. An empty
				// list moves the existing search time back two hours, for example from 8:00 to
				// 6:00.
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					scheduleCal.setTimeInMillis(cursor.getLong(
							cursor.getColumnIndexOrThrow("DepartDateTime")));
				} else {
					scheduleCal.add(Calendar.HOUR_OF_DAY, -2);
				}

				GetSchedulesService scheduleService = new GetSchedulesService(getActivity(), getEarlierSchedulesHandler,
						combinedCarrier, departingStation, arrivingStation, scheduleCal, false);
				// Errors from this request are not shown by the service. A failure reaches
				// GetEarlierSchedulesListener.threadError, which only dismisses the progress
				// dialog.
				scheduleService.hideErrors(true);
				scheduleService.execute();
			}
		});

		// When the user presses the Later button, search from the fourth listed departure,
		// or go forward a day if fewer are listed.
		Button b_later = (Button) rootView.findViewById(R.id.later);
		// The reply goes to getLaterSchedulesHandler, whose listener may retry a day further
		// ahead.
		b_later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((BaseActivity) getActivity()).showProgressDialog();
				laterRetryCount = 0;

				// If the rows depart at 7:00, 7:30, 8:00 and 8:30, the fourth row (index 3) sets
				// the search to 8:30. With only three rows, the same time on the next calendar day
				// is used instead.
				if ((cursor != null) && (cursor.getCount() >= 4)) {
					cursor.moveToPosition(3);
					scheduleCal.setTimeInMillis(cursor.getLong(
							cursor.getColumnIndexOrThrow("DepartDateTime")));
				} else {
					scheduleCal.add(Calendar.DATE, 1);
				}

				GetSchedulesService scheduleService = new GetSchedulesService(getActivity(), getLaterSchedulesHandler,
						combinedCarrier, departingStation, arrivingStation, scheduleCal, false);
				scheduleService.hideErrors(true);
				scheduleService.execute();
			}
		});

		// If the search matches the previous one, reuse the saved cursor while it is still open.
		if (tagString.equals(NctdRuntimeData.getInstance().getScheduleSearchString())) {
			Cursor scheduleSearchCursor = NctdRuntimeData.getInstance().getScheduleSearchCursor();
			if (scheduleSearchCursor != null && !scheduleSearchCursor.isClosed()) {
				cursor = scheduleSearchCursor;
				// Add cursor to adapter.
				schedulesAdapter.changeCursor(cursor);
			}
			if (scheduleCal == null) {
				scheduleCal = Calendar.getInstance();
				scheduleCal.setTimeInMillis(scheduleTime);
			}
		} else {
			((BaseActivity) getActivity()).showProgressDialog();

			// For this runtime, set the search string to the current one.
			NctdRuntimeData.getInstance().setScheduleSearchString(tagString);

			// Get the schedule calendar object from the passed data.
			scheduleCal = Calendar.getInstance();
			// scheduleCal is set here, from the time in the arguments, and above only for a new
			// instance; a view made again keeps the time the buttons moved it to.
			scheduleCal.setTimeInMillis(scheduleTime);
		}

		// Only display an option to add the search as a favorite if it does not already exist.
		Calendar schedCal = Calendar.getInstance();
		// The favorite lookup uses the original argument time, not scheduleCal, which the buttons
		// move.
		schedCal.setTimeInMillis(scheduleTime);

		FavoriteSchedulesDbAdapter favoritesDb = new FavoriteSchedulesDbAdapter(getActivity());
		// The favorites database stays open only for the single favoriteExists lookup and is
		// closed after the menu decision.
		favoritesDb.open();

		// If a favorite already exists, clear the menu else inflate it.
		if (favoritesDb.favoriteExists(departingStation, arrivingStation, departingCarrier,
				arrivingCarrier, schedCal, arriving)) {
			if (toolbar != null) {
				toolbar.getMenu().clear();
			}
		} else if ((toolbar != null) && (toolbar.getMenu().size() == 0)) {
			// Inflating only into an empty menu keeps menu_schedule from being added twice to a
			// toolbar that already holds items.
			toolbar.inflateMenu(R.menu.menu_schedule);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
						case R.id.menu_favorite:
							// The prompt shows the original search time in the device's clock
							// style: "H:mm" gives 17:30, and "h:mma" gives a 12-hour time with an
							// AM/PM marker.
							Calendar schedCal = Calendar.getInstance();
							schedCal.setTimeInMillis(scheduleTime);

							// Display a prompt to see if the user really wants to save the favorite.
							SimpleDateFormat timeFormat;
							if (DateFormat.is24HourFormat(getActivity())) {
								timeFormat = new SimpleDateFormat("H:mm", AppConstants.getLocale());
							} else {
								timeFormat = new SimpleDateFormat("h:mma", AppConstants.getLocale());
							}
							String confirmationDisplay =
									getResources().getString(R.string.add_favorite_msg1) + departingStation +
											getResources().getString(R.string.space_to_space) + arrivingStation +
											(arriving ? getResources().getString(R.string.arriving_by) :
													getResources().getString(R.string.departing_by)) +
											timeFormat.format(schedCal.getTime()) +
											getResources().getString(R.string.add_favorite_msg2);
							// The dialog has only a Yes button, so declining means dismissing it.
							// The handler casts the host to SchedulesActivity, so this menu
							// assumes that activity hosts the fragment.
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.add_favorite_title)
									.setMessage(confirmationDisplay)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface alertDialog, int whichButton) {
											((SchedulesActivity) getActivity()).addToFavorites();

											// Clear the menu now that the add has been completed.
											if (toolbar != null) {
												// Clearing the menu after the add removes the
												// option, since the favorite now exists.
												toolbar.getMenu().clear();
											}
										}
									}).show();
							// Returning true consumes the favorite item; any other item is left to
							// other handlers.
							return true;
						default:
							return false;
					}
				}
			});
		}
		favoritesDb.close();

		// Check the validity of the session id. If valid, get schedules, otherwise
		// authenticate and then get schedules.
		CheckSessionIdService checkSessionIdService = new CheckSessionIdService(getActivity(), checkSessionIdHandler);
		// Starts the load chain. Success goes straight to GetSchedulesService; an error fetches a
		// new session first, and if that fails too, the cached database rows are shown.
		checkSessionIdService.execute();

		// Perform the split flap animation using the departing and arriving station names.
		new SplitFlapAsyncTask().execute(departingStation, arrivingStation);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cleared before the handlers resume, so a split-flap task finishing after this point
		// builds its views.
		paused = false;

		// Set the page title.
		((BaseActivity) getActivity()).setPageTitle(R.string.schedules);

		// Each handler is given the current activity before it is resumed. This is repeated on
		// every resume because the activity may have been recreated.
		checkSessionIdHandler.setActivity(getActivity());
		checkSessionIdHandler.resume();
		getSessionIdHandler.setActivity(getActivity());
		getSessionIdHandler.resume();
		getSchedulesHandler.setActivity(getActivity());
		getSchedulesHandler.resume();
		getEarlierSchedulesHandler.setActivity(getActivity());
		getEarlierSchedulesHandler.resume();
		getLaterSchedulesHandler.setActivity(getActivity());
		getLaterSchedulesHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;

		if (toolbar != null) {
			// The schedule menu is removed whenever the fragment leaves the foreground.
			toolbar.getMenu().clear();
		}

		// All five handlers are paused together with the fragment.
		checkSessionIdHandler.pause();
		getSessionIdHandler.pause();
		getSchedulesHandler.pause();
		getEarlierSchedulesHandler.pause();
		getLaterSchedulesHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dropping the activity reference from every handler stops a late result from reaching the
		// destroyed activity.
		checkSessionIdHandler.setActivity(null);
		getSessionIdHandler.setActivity(null);
		getSchedulesHandler.setActivity(null);
		getEarlierSchedulesHandler.setActivity(null);
		getLaterSchedulesHandler.setActivity(null);

		try {
			// The cursor may already be closed, so close it in a try/catch; fail quietly.
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	// *********************************************************************************************
	//
	// Inner Class - SplitFlapAsyncTask
	//
	// All heavy lifting (calculating width offsets) is performed in the background. Animation
	// is performed on the main thread.
	//
	// *********************************************************************************************
	private final class SplitFlapAsyncTask extends AsyncTask<String, Void, Void> {
		/**
		 * Both lines are built in doInBackground and read in onPostExecute; AsyncTask runs those
		 * two steps in that order.
		 */
		private StringBuilder firstLineText;
		private StringBuilder secondLineText;
		/**
		 * The largest getOffset among the created flaps, used to time the end of the sound.
		 */
		private int farthestLetter = 0;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Get a point so that we can determine the width and height of the screen in.
				Point size = Utilities.getSize(getActivity().getWindowManager().getDefaultDisplay());

				// This is how many flaps fit across the screen; for example, a 1080-pixel width
				// with 60-pixel flaps gives 18.
				int minimumLetters = size.x / getResources().getDimensionPixelSize(R.dimen.split_flap_width);

				// The text to animate may be passed as parameters. Replace " Station" and "New York"
				// in order to account for smaller screens.
				firstLineText = new StringBuilder(params[0].replace(" Station", "").replace("New York", "NY"));
				// Both names are shortened in the same way, so the length checks below compare the
				// shortened texts.
				secondLineText = new StringBuilder(params[1].replace(" Station", "").replace("New York", "NY"));

				// With a limit of 18, "Alpha" (5) and "Beta" (4) total 9, so line one becomes
				// "Alpha to Beta" and line two is empty. Names of 10 and 12 letters total 22, so
				// the shorter first line ends with " to" and the second line keeps its 12 letters.
				if ((firstLineText.length() + secondLineText.length()) <= minimumLetters) {
					// If the two locations can be put on one line, add " to " to
					// first line builder.
					firstLineText.append(" to ");
					firstLineText.append(secondLineText);
					secondLineText = new StringBuilder();
				} else if (firstLineText.length() <= secondLineText.length()) {
					// If the first line is less or equal to the length of the second, add "to"
					// to the first line builder.
					firstLineText.append(" to");
				} else {
					// If the first line is longer than the second line, add "to" to the
					// start of the second line builder.
					secondLineText.insert(0, "to ");
				}

				// Pad the ending of either line so that it will be large enough.
				int length1 = firstLineText.length();
				int length2 = secondLineText.length();
				// Pads to the larger of the screen width and the other line. In the 10/12 example,
				// line one is 13 long and gets max(5, -1) = 5 spaces, for 18. In the "Alpha to
				// Beta" case, it gets max(5, -13) = 5 spaces.
				if ((length1 < length2) || (length1 < minimumLetters)) {
					for (int i = 0; i < Math.max(minimumLetters - length1, length2 - length1); i++) {
						firstLineText.append(" ");
					}
				}
				// An empty second line stays empty, so splitFlap2 receives no flaps. In the 10/12
				// example, line two gets max(6, 1) = 6 spaces, also reaching 18.
				if (((length2 < length1) || (length2 < minimumLetters)) && (length2 > 0)) {
					for (int i = 0; i < Math.max(minimumLetters - length2, length1 - length2); i++) {
						secondLineText.append(" ");
					}
				}
			} catch (Throwable t) {
				// Any failure during the measurement is printed and the task still completes, so
				// onPostExecute still runs.
				t.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This runs on the main thread. If the fragment paused while the text was being
			// measured, nothing is drawn and no sound plays.
			if (!paused) {
				// Clear the existing flaps.
				splitFlaps.clear();

				for (int i = 0; i < firstLineText.length(); i++) {
					// The third argument is the line number, which the loop below reads back
					// through getLine to pick the container.
					SplitFlapView splitFlap = new SplitFlapView(getActivity(), firstLineText.charAt(i), 1);
					splitFlaps.add(splitFlap);

					if (splitFlap.getOffset() > farthestLetter) {
						farthestLetter = splitFlap.getOffset();
					}
				}

				for (int i = 0; i < secondLineText.length(); i++) {
					SplitFlapView splitFlap = new SplitFlapView(getActivity(), secondLineText.charAt(i), 2);
					splitFlaps.add(splitFlap);

					if (splitFlap.getOffset() > farthestLetter) {
						farthestLetter = splitFlap.getOffset();
					}
				}

				// Determine when the slowest flip will finish.
				int animationDelay = farthestLetter * (getResources().getInteger(R.integer.split_flap_duration) + 10);

				// Determine if the split flap sound settings.
				boolean enableSplitFlapSound = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE)
						.getBoolean("enableSplitFlap", true);
				boolean silent = false;

				// The player is created whether or not it will play, because the timer below
				// always stops and releases it.
				final MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.split_flap);
				if (enableSplitFlapSound) {
					// Play a sound while the animation is occurring.
					AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					// Silent and vibrate modes both suppress the sound; only normal ringer mode
					// plays it, looping until the timer fires.
					switch (audio.getRingerMode()) {
						case AudioManager.RINGER_MODE_SILENT:
							// Device is in silent mode; no sound.
							silent = true;
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							// Device is in vibrate mode; no sound.
							silent = true;
							break;
						default:
							break;
					}

					if (!silent) {
						mp.setLooping(true);
						mp.start();
					}
				}

				// The previous run's flaps are removed first, so a second run replaces the text
				// instead of appending to it.
				splitFlap1.removeAllViews();
				splitFlap2.removeAllViews();
				for (SplitFlapView sfv : splitFlaps) {
					if (sfv.getLine() == 1) {
						splitFlap1.addView(sfv);
					} else {
						splitFlap2.addView(sfv);
					}
					sfv.startAnimation();
				}

				// After the animations have finished, stop the sound (if it was started).
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						// When the task is over, stop the sound and release the media player.
						mp.stop();
						mp.release();
					}
				}, animationDelay);
			}
		}
	}

	// *********************************************************************************************
	//
	// Adapter - SchedulesCursorAdapter
	//
	// *********************************************************************************************
	private final class SchedulesCursorAdapter extends CursorAdapter {
		/**
		 * "MMMM d" gives the full month name and the day, for example "March 5".
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", AppConstants.getLocale());
		private final SimpleDateFormat timeFormat;
		/**
		 * Local midnight of the day the adapter was created; bindView compares it to each row's
		 * ServiceDate.
		 */
		private final long today;

		public SchedulesCursorAdapter(Context context, Cursor c) {
			// The false argument turns off automatic requery; the listeners supply new cursors
			// through changeCursor instead.
			super(context, c, false);
			if (DateFormat.is24HourFormat(context)) {
				timeFormat = new SimpleDateFormat("H:mm", AppConstants.getLocale());
			} else {
				timeFormat = new SimpleDateFormat("h:mma", AppConstants.getLocale());
			}

			// Zeroing the hour, minute, second and millisecond fields gives today's midnight. A
			// row shows "(Today)" only when its ServiceDate equals this value exactly.
			Calendar now = Calendar.getInstance();
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			today = now.getTimeInMillis();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates a bare row; bindView fills every field each time, so recycled rows carry
			// nothing over.
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(R.layout.row_schedule, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Get the TextViews for all the items we intend to display.
			View v_topBar = view.findViewById(R.id.top_bar);
			TextView t_date = (TextView) view.findViewById(R.id.date);
			TextView t_times = (TextView) view.findViewById(R.id.times);
			TextView t_transfer = (TextView) view.findViewById(R.id.transfer);
			TextView t_delay = (TextView) view.findViewById(R.id.delay);

			// Obtain field index so that we can obtain the value on a single line.
			int serviceDateColumn = cursor.getColumnIndexOrThrow(
					"ServiceDate");
			int departDateTimeColumn = cursor.getColumnIndexOrThrow(
					"DepartDateTime");
			int arriveDateTimeColumn = cursor.getColumnIndexOrThrow(
					"ArriveDateTime");
			int trackColumn = cursor.getColumnIndexOrThrow(
					"Track");
			int transferStation1Column = cursor.getColumnIndexOrThrow(
					"TransferStation1");
			int delayTimeColumn = cursor.getColumnIndexOrThrow(
					"DelayTime");
			int delayTextColumn = cursor.getColumnIndexOrThrow(
					"DelayText");

			Calendar serviceDate = Calendar.getInstance();
			Calendar departing = Calendar.getInstance();
			Calendar arriving = Calendar.getInstance();
			String track = cursor.getString(trackColumn);
			String transferStation1 = cursor.getString(transferStation1Column);
			String delayTime = cursor.getString(delayTimeColumn);
			String delayText = cursor.getString(delayTextColumn);
			serviceDate.setTimeInMillis(cursor.getLong(serviceDateColumn));
			departing.setTimeInMillis(cursor.getLong(departDateTimeColumn));
			arriving.setTimeInMillis(cursor.getLong(arriveDateTimeColumn));

			boolean hideDate = false;
			// The previous row is checked to group rows by service date, and moveToNext returns
			// the cursor to the current row. With dates D, D, E, the date bar shows on the first
			// and third rows only.
			if (cursor.moveToPrevious()) {
				hideDate = serviceDate.getTimeInMillis() == cursor.getLong(serviceDateColumn);
				cursor.moveToNext();
			}

			if (hideDate) {
				// The previous entry is on the same day, so do not show the date.
				v_topBar.setVisibility(View.GONE);
			} else if (serviceDate.getTimeInMillis() == today) {
				// The date is today's date. Add '(Today)' to the display.
				v_topBar.setVisibility(View.VISIBLE);
				t_date.setText(dateFormat.format(serviceDate.getTime()) + " (Today)");
			} else {
				// The date is on a date other than today and is the first in it's group.
				v_topBar.setVisibility(View.VISIBLE);
				t_date.setText(dateFormat.format(serviceDate.getTime()));
			}

			// For example, "5:30PM - 6:15PM" in 12-hour style, or "17:30 - 18:15" in 24-hour
			// style.
			t_times.setText(timeFormat.format(departing.getTime()) + " - " + timeFormat.format(arriving.getTime()));

			StringBuilder trackAndTransfer = new StringBuilder();
			if (!Utilities.isNullOrEmpty(track)) {
				// A track of "2" with transfer "X" gives "Track 2; Transfer X". A transfer alone
				// gives "Transfer X", and neither leaves the view invisible.
				trackAndTransfer.append("Track " + track);
			}
			if (!Utilities.isNullOrEmpty(transferStation1)) {
				if (trackAndTransfer.length() > 0) {
					trackAndTransfer.append("; Transfer " + transferStation1);
				} else {
					trackAndTransfer.append("Transfer " + transferStation1);
				}
			}
			if (trackAndTransfer.length() > 0) {
				t_transfer.setText(trackAndTransfer.toString());
				t_transfer.setVisibility(View.VISIBLE);
			} else {
				// Invisible and not Gone so that formatting works up even when
				// no transfer information is available.
				t_transfer.setVisibility(View.INVISIBLE);
			}

			// A relative phrase rounded to whole minutes, such as a few minutes ahead or ago,
			// measured against the current clock at bind time.
			String departs = DateUtils.getRelativeTimeSpanString(departing.getTimeInMillis(),
					Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			// A DelayTime of "0" with non-empty DelayText shows "Canceled" if the text contains
			// "canceled" in any case, and "Alert" otherwise. Any other DelayTime, for example "7",
			// shows the relative time followed by "(+7m delay)".
			if (delayTime.equals("0") && (delayText.length() > 0)) {
				// If there is a no delay time, but there is delay text, this may be a service alert.
				if (delayText.toLowerCase(AppConstants.getLocale()).contains("canceled")) {
					t_delay.setText("Canceled");
				} else {
					t_delay.setText("Alert");
				}
				t_delay.setTextColor(getResources().getColor(R.color.red));
			} else if (!delayTime.equals("0")) {
				t_delay.setText(departs + "\n(+" + delayTime + "m delay)");
				t_delay.setTextColor(getResources().getColor(R.color.red));
			} else {
				t_delay.setText(departs);
				// The departed-or-not colour is chosen by checking whether the relative phrase
				// contains the localized R.string.ago text.
				if (departs.contains(getResources().getString(R.string.ago))) {
					// Red for trains that have already departed.
					t_delay.setTextColor(getResources().getColor(R.color.red));
				} else {
					// Green for trains that have not departed.
					t_delay.setTextColor(getResources().getColor(R.color.green));
				}
			}
		}
	}

	// *********************************************************************************************
	//
	// ThreadListener class
	//
	// These classes are the Thread Listeners that are used with the ThreadHandler.
	//
	// *********************************************************************************************

	private class CheckSessionIdListener implements ThreadHandler.ThreadListener {
		/**
		 * A valid session goes straight to the schedule fetch, using the argument-derived
		 * scheduleCal and arriving flag.
		 */
		@Override
		public void threadSuccess() {
			// Get the schedules.
			GetSchedulesService scheduleService = new GetSchedulesService(getActivity(), getSchedulesHandler,
					combinedCarrier, departingStation, arrivingStation, scheduleCal, arriving);
			scheduleService.hideErrors(true);
			scheduleService.execute();
		}

		/**
		 * An invalid or failed session check requests a new session, whose result goes to
		 * GetSessionIdListener.
		 */
		@Override
		public void threadError(Message msg) {
			// If the session is invalid, authenticate and try again.
			GetSessionIdService getSessionIdService = new GetSessionIdService(getActivity(), getSessionIdHandler);
			getSessionIdService.execute();
		}
	}

	/**
	 * Without a session, this either fetches schedules or falls back to whatever the database
	 * already holds for this carrier key and station pair.
	 */
	private class GetSessionIdListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			// Since the new session has been obtained, get schedules.
			GetSchedulesService scheduleService = new GetSchedulesService(getActivity(), getSchedulesHandler,
					combinedCarrier, departingStation, arrivingStation, scheduleCal, arriving);
			scheduleService.hideErrors(true);
			scheduleService.execute();
		}

		@Override
		public void threadError(Message msg) {
			// Fall back to the schedules stored in the database.
			SchedulesDbAdapter schedulesDb = new SchedulesDbAdapter(getActivity());
			if (schedulesDb != null) {
				try {
					schedulesDb.open();
					// The database cursor replaces the shown one both in the adapter and in
					// NctdRuntimeData, keeping the two the same.
					cursor = schedulesDb.getSchedules(combinedCarrier, departingStation, arrivingStation);

					// Save the cursor for restoring values after a configuration change.
					NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);

					// Add cursor to adapter.
					schedulesAdapter.changeCursor(cursor);
				} finally {
					schedulesDb.close();
				}
			}

			// A non-empty fallback is shown with a dialog saying it is cached; an empty one shows
			// the "no schedules" note instead.
			if (cursor.getCount() > 0) {
				t_noSchedules.setVisibility(View.GONE);
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.cached_schedule_title))
						.setMessage(getResources().getString(R.string.cached_schedule_msg))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface alertDialog, int whichButton) {
								alertDialog.dismiss();
							}
						}).show();
			} else {
				t_noSchedules.setVisibility(View.VISIBLE);
			}

			// Dismiss the progress dialog.
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * Both outcomes reload this search's rows from the database. Success reads the rows the
	 * service has just stored, and an error reuses earlier rows and warns that they are cached.
	 */
	private class GetSchedulesListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			// Retrieve the newly inserted schedules.
			SchedulesDbAdapter schedulesDb = new SchedulesDbAdapter(getActivity());
			if (schedulesDb != null) {
				try {
					schedulesDb.open();
					cursor = schedulesDb.getSchedules(combinedCarrier, departingStation, arrivingStation);

					// Save the cursor for restoring values after a configuration change.
					NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);

					// Add cursor to adapter.
					schedulesAdapter.changeCursor(cursor);
				} finally {
					schedulesDb.close();
				}
			}

			// Display a "No Schedules" note if no schedules are available.
			if (cursor.getCount() > 0) {
				// An empty result hides nothing but shows the no-schedules text over the empty
				// list.
				t_noSchedules.setVisibility(View.GONE);
			} else {
				t_noSchedules.setVisibility(View.VISIBLE);
			}

			// Dismiss the progress dialog.
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

		/**
		 * Same as the fallback in GetSessionIdListener: rows already in the database are shown
		 * with a cached-data dialog.
		 */
		@Override
		public void threadError(Message msg) {
			// Retrieve the cached schedules.
			SchedulesDbAdapter schedulesDb = new SchedulesDbAdapter(getActivity());
			if (schedulesDb != null) {
				try {
					schedulesDb.open();
					cursor = schedulesDb.getSchedules(combinedCarrier, departingStation, arrivingStation);

					// Save the cursor for restoring values after a configuration change.
					NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);

					// Add cursor to adapter.
					schedulesAdapter.changeCursor(cursor);
				} finally {
					schedulesDb.close();
				}
			}

			// Since schedules are not available, display the last schedules obtained from NCTD.
			if (cursor.getCount() > 0) {
				t_noSchedules.setVisibility(View.GONE);
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.cached_schedule_title))
						.setMessage(getResources().getString(R.string.cached_schedule_msg))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface alertDialog, int whichButton) {
								alertDialog.dismiss();
							}
						}).show();
			} else {
				t_noSchedules.setVisibility(View.VISIBLE);
			}

			// Dismiss the progress dialog.
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * The database is queried again, and its first DepartDateTime is compared with the first row
	 * shown. If they match, no earlier trip arrived, so the search moves back two more hours and
	 * the same handler receives the retry. A different first time, or an empty query (which leaves
	 * -1), replaces the list.
	 */
	private class GetEarlierSchedulesListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			// Retrieve the newly inserted schedules.
			SchedulesDbAdapter schedulesDb = new SchedulesDbAdapter(getActivity());
			if (schedulesDb != null) {
				try {
					schedulesDb.open();

					// With no current rows, nothing is compared: the fetched rows are shown.
					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						Long earliestTime = cursor.getLong(
								cursor.getColumnIndexOrThrow("DepartDateTime"));
						Cursor tempCursor = schedulesDb.getSchedules(combinedCarrier, departingStation, arrivingStation);

						Long tempEarliestTime = -1L;
						if ((tempCursor != null) && (tempCursor.getCount() > 0)) {
							tempCursor.moveToFirst();
							tempEarliestTime = tempCursor.getLong(
									tempCursor.getColumnIndexOrThrow("DepartDateTime"));
						}

						// For example, if the shown list starts at 8:15 and the new query also
						// starts at 8:15, the next request searches from 6:15. If the query now
						// starts at 6:40, those rows are shown.
						if (earliestTime.compareTo(tempEarliestTime) == 0) {
							if (earlierRetryCount < RETRY_LIMIT) {
								// No earlier results were found, so try again two hours earlier.
								scheduleCal.add(Calendar.HOUR_OF_DAY, -2);

								GetSchedulesService scheduleService = new GetSchedulesService(getActivity(), getEarlierSchedulesHandler,
										combinedCarrier, departingStation, arrivingStation, scheduleCal, false);
								scheduleService.hideErrors(true);
								scheduleService.execute();
								tempCursor.close();

								earlierRetryCount++;
							} else {
								// No more results exist prior to the times and dates shown on the
								// schedule screen.
								cursor = tempCursor;

								// Save the cursor for restoring values after a configuration change.
								NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);

								// Add cursor to adapter.
								schedulesAdapter.changeCursor(cursor);

								((BaseActivity) getActivity()).dismissProgressDialog();
							}
						} else {
							cursor = tempCursor;

							// Save the cursor for restoring values after a configuration change.
							NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);

							// Add cursor to adapter.
							schedulesAdapter.changeCursor(cursor);

							((BaseActivity) getActivity()).dismissProgressDialog();
						}
					} else {
						cursor = schedulesDb.getSchedules(combinedCarrier, departingStation, arrivingStation);
						NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);
						schedulesAdapter.changeCursor(cursor);
						((BaseActivity) getActivity()).dismissProgressDialog();
					}
				} finally {
					schedulesDb.close();
				}
			}

			// Display a "No Schedules" note if no schedules are available.
			if (cursor.getCount() > 0) {
				t_noSchedules.setVisibility(View.GONE);
			} else {
				t_noSchedules.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * A failed earlier-fetch leaves the current list unchanged and only closes the progress
		 * dialog.
		 */
		@Override
		public void threadError(Message msg) {
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * Uses the same first-row comparison as the Earlier listener. If the first departure is
	 * unchanged, the search moves one calendar day further ahead, up to RETRY_LIMIT retries,
	 * before the database rows are shown as they are.
	 */
	private class GetLaterSchedulesListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			// Retrieve the newly inserted schedules.
			SchedulesDbAdapter schedulesDb = new SchedulesDbAdapter(getActivity());
			if (schedulesDb != null) {
				try {
					schedulesDb.open();

					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						Long earliestTime = cursor.getLong(
								cursor.getColumnIndexOrThrow("DepartDateTime"));
						Cursor tempCursor = schedulesDb.getSchedules(combinedCarrier, departingStation, arrivingStation);

						Long tempEarliestTime = -1L;
						if ((tempCursor != null) && (tempCursor.getCount() > 0)) {
							tempCursor.moveToFirst();
							tempEarliestTime = tempCursor.getLong(
									tempCursor.getColumnIndexOrThrow("DepartDateTime"));
						}

						// A match means the reload brought no change at the top of the list, so
						// the search advances a day and the reply comes back to this listener.
						if (earliestTime.compareTo(tempEarliestTime) == 0) {
							if (laterRetryCount < RETRY_LIMIT) {
								// No later results were found, so try again a day later.
								scheduleCal.add(Calendar.DATE, 1);

								GetSchedulesService scheduleService = new GetSchedulesService(getActivity(), getLaterSchedulesHandler,
										combinedCarrier, departingStation, arrivingStation, scheduleCal, false);
								scheduleService.hideErrors(true);
								scheduleService.execute();
								tempCursor.close();

								laterRetryCount++;
							} else {
								// No more results exist beyond the times and dates shown on the
								// schedule screen.
								cursor = tempCursor;

								// Save the cursor for restoring values after a configuration change.
								NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);

								// Add cursor to adapter.
								schedulesAdapter.changeCursor(cursor);

								((BaseActivity) getActivity()).dismissProgressDialog();
							}
						} else {
							cursor = tempCursor;

							// Save the cursor for restoring values after a configuration change.
							NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);

							// Add cursor to adapter.
							schedulesAdapter.changeCursor(cursor);

							((BaseActivity) getActivity()).dismissProgressDialog();
						}
					} else {
						cursor = schedulesDb.getSchedules(combinedCarrier, departingStation, arrivingStation);
						NctdRuntimeData.getInstance().setScheduleSearchCursor(cursor);
						schedulesAdapter.changeCursor(cursor);
						((BaseActivity) getActivity()).dismissProgressDialog();
					}
				} finally {
					schedulesDb.close();
				}
			}

			// Display a "No Schedules" note if no schedules are available.
			if (cursor.getCount() > 0) {
				t_noSchedules.setVisibility(View.GONE);
			} else {
				t_noSchedules.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * A failed later-fetch keeps the shown rows and only closes the progress dialog.
		 */
		@Override
		public void threadError(Message msg) {
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}
}
