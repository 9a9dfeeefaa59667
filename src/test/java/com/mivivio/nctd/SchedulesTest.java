/*
 * Exercises the schedule search flow with Robolectric against the timetable the local server
 * returns: picking stations by typing, setting date and time, running Get Schedule and reading the
 * rows, the split-flap board and its sound, paging with Earlier and Later, offline fallback to
 * saved results, trip details, stops and map, search history and saved searches. The helpers build
 * on each other: home() starts the app through its splash screen, searchScreen() opens the form,
 * pick(), when() and at() fill it, and results() runs the search and returns each row's screen
 * text. MIDWEEK gives a date whose trips do not depend on the day the tests run, so rows can be
 * compared as exact strings. search() is public and reused by the chat tests.
 */
package com.mivivio.nctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.mivivio.AppTestCase;
import com.mivivio.android.SettingsActivity;
import com.mivivio.android.TripMapActivity;
import com.mivivio.db.HistoryDbAdapter;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.SplitFlapView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Train schedules against the timetable of stubs/server/data/timetable.json. A Tuesday, Wednesday
 * or Thursday two to six days ahead has weekdays around it and the same trips whatever day the
 * tests run.
 */
public class SchedulesTest extends AppTestCase
{
	/**
	 * Tries each day from two days ahead and keeps the first whose ISO day value is 2 to 4; run on
	 * a Friday, this skips Sunday and Monday and lands on the Tuesday four days ahead.
	 */
	private static final LocalDate MIDWEEK = Stream.iterate(LocalDate.now().plusDays(2), day -> day.plusDays(1))
		.filter(day -> day.getDayOfWeek().getValue() >= 2 && day.getDayOfWeek().getValue() <= 4).findFirst().get();
	/** The date header and the relative departure of a row of that day. */
	private static final String HEADER = MIDWEEK.format(DateTimeFormatter.ofPattern("MMMM d", Locale.getDefault())) + "\n";
	/**
	 * Counts whole days from today, so a MIDWEEK four days ahead gives "In 4 days\n", the relative
	 * departure shown under each row of that day.
	 */
	private static final String IN_DAYS = "In " + ChronoUnit.DAYS.between(LocalDate.now(), MIDWEEK) + " days\n";

	/**
	 * Every MediaPlayer the app creates during the test, in creation order; the tests read the
	 * first one.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void playSounds()
	{
		// The listener is set before each test, so players made by this test's activities land in
		// this test's list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Starts the app as the launcher does, so the station table is filled on the way. */
	private static HomeActivity home()
	{
		// Starting through the splash screen runs the app's start-up work, which the tests needing
		// a filled station table rely on.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash starts Home only when its work is done; peek leaves the recorded intent in
		// place so next() can still take it.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return next(splash, HomeActivity.class);
	}

	private static SchedulesActivity searchScreen(HomeActivity home)
	{
		home.findViewById(R.id.search_schedules_layout).performClick();
		// next() takes the started intent and builds that activity, so callers get a live search
		// screen.
		return next(home, SchedulesActivity.class);
	}

	private static String text(View root, int id)
	{
		// The cast means the id must name a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(SchedulesActivity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void click(ListView list, int position)
	{
		// Clicks the row with its own position and id, as a user tap would report them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Opens the station picker from the field and picks the one station the typed text finds. */
	private static void pick(SchedulesActivity activity, int field, String typed)
	{
		// Opening the field shows the station list, whose adapter is set only once the stations
		// are loaded, hence the wait.
		activity.findViewById(field).performClick();
		idle();
		ListView list = activity.findViewById(R.id.station_list);
		waitFor(() -> list.getAdapter() != null);
		((EditText) activity.findViewById(R.id.station_search)).setText(typed);
		// The wait ends only when the filter leaves exactly one station, so typed text matching
		// none or several is never picked.
		waitFor(() -> list.getAdapter().getCount() == 1);
		click(list, 0);
	}

	private static void when(SchedulesActivity activity, LocalDate date, int hour)
	{
		activity.findViewById(R.id.date_select).performClick();
		idle();
		DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, hence the minus one: month value 3 is passed as 2.
		dates.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Setting a date always sets the hour next, at minute 0.
		at(activity, hour, 0);
	}

	private static void at(SchedulesActivity activity, int hour, int minute)
	{
		activity.findViewById(R.id.time_select).performClick();
		idle();
		TimePickerDialog times = (TimePickerDialog) ShadowDialog.getLatestDialog();
		times.updateTime(hour, minute);
		times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Departure, arrival, then date and time; the screen is returned before Get Schedule so
	 * callers can still change the form, as the arrive-by test does.
	 */
	public static SchedulesActivity search(HomeActivity home, String from, String to, LocalDate date, int hour)
	{
		SchedulesActivity activity = searchScreen(home);
		pick(activity, R.id.departing_select, from);
		pick(activity, R.id.arriving_select, to);
		when(activity, date, hour);
		return activity;
	}

	/** Get Schedule, then the rows of the results once they are in. */
	private static List<String> results(SchedulesActivity activity)
	{
		activity.findViewById(R.id.get_schedule).performClick();
		idle();
		ListView list = activity.findViewById(R.id.schedules_list);
		// Ends on either rows or the visible no-schedules message, so an empty result gives an
		// empty list instead of waiting on.
		waitFor(() -> list.getAdapter().getCount() > 0 || activity.findViewById(R.id.no_schedules).getVisibility() == View.VISIBLE);
		return rows(list);
	}

	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(screenText(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static List<String> times(ListView list)
	{
		List<String> times = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			times.add(text(list.getAdapter().getView(i, null, list), R.id.times));
		return times;
	}

	private static String firstTimes(SchedulesActivity activity)
	{
		ListView list = activity.findViewById(R.id.schedules_list);
		// Reads only row 0; the paging tests wait on it to tell which page is showing.
		return text(list.getAdapter().getView(0, null, list), R.id.times);
	}

	/** The split-flap board's text: each flap's offset tells its character. */
	private static String board(SchedulesActivity activity)
	{
		StringBuilder text = new StringBuilder();
		for (int line : new int[] { R.id.split_flap_1, R.id.split_flap_2 })
		{
			ViewGroup flaps = activity.findViewById(line);
			for (int i = 0; i < flaps.getChildCount(); i++)
			{
				// Offset 1 is a blank flap; otherwise letters step by five from offset 6 for 'A',
				// so 11 gives 'B' and 16 gives 'C'.
				int offset = ((SplitFlapView) flaps.getChildAt(i)).getOffset();
				text.append(offset == 1 ? ' ' : (char) ('A' + (offset - 6) / 5));
			}
			// A space ends each board line, and the regex folds runs of blanks into one, so
			// padding flaps between words leave single spaces.
			text.append(' ');
		}
		return text.toString().trim().replaceAll(" +", " ");
	}

	private static String dialogText()
	{
		// Text of the latest dialog's whole window, title first.
		return screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void getScheduleRenewsAForgottenSessionAndShowsTodaysTripsOnTheBoardAndList()
	{
		HomeActivity home = home();
		SharedPreferences prefs = home.getSharedPreferences("MiviVio", 0);
		// A session id the server does not know, so Get Schedule has to get a new one.
		prefs.edit().putString("sessionId", "forgotten").commit();
		// Today from 6, so the rows depend on the run date and are checked by pattern below rather
		// than as exact text.
		SchedulesActivity activity = search(home, "oceans", "depot", LocalDate.now(), 6);
		List<String> rows = results(activity);

		// The renewed id is 32 lowercase hex digits, replacing the forgotten one.
		assertTrue(prefs.getString("sessionId", ""), prefs.getString("sessionId", "").matches("[0-9a-f]{32}"));
		assertEquals(9, rows.size());
		// The first row carries today's header marked "(Today)", then times, the track and the
		// relative departure.
		assertTrue(rows.get(0), rows.get(0).matches("(?s)\\w+ \\d+ \\(Today\\)\n\\d+:\\d\\d[AP]M - \\d+:\\d\\d[AP]M\nTrack 1\n.+"));
		// Which trip is late is not fixed, so the delayed row is found by its "+5m" or "+7m" mark;
		// get() fails the test if no row has one.
		String delayed = rows.stream().filter(row -> row.matches("(?s).*\\(\\+[57]m delay\\)\n")).findFirst().get();
		assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.endsWith("\nCanceled\n")));
		// The board fills in after the list, so the test waits before reading it.
		waitFor(() -> !board(activity).isEmpty());
		assertEquals("OCEANSIDE TRANSIT CENTER TO SANTA FE DEPOT", board(activity));
		// With the split-flap setting at its default, the first player created is looping.
		assertTrue(players.get(0).isLooping());

		// The delayed trip's details tell the delay.
		click(activity.findViewById(R.id.schedules_list), rows.indexOf(delayed));
		// The delay line names the late train and its minutes.
		assertTrue(text(activity, R.id.delay), text(activity, R.id.delay).matches("Train 6(33|51) is running about [57] minutes late\\."));
	}

	@Test
	public void sameStationTwiceDoesNothingAndTwoCarriersAskFirst()
	{
		SchedulesActivity activity = searchScreen(home());
		// Adds a station of a second carrier straight into the table, so a later search crosses
		// carriers.
		StationsDbAdapter stations = new StationsDbAdapter(activity);
		stations.open();
		stations.insertStationBulk("SPRINTER", "9", "Escondido Transit Center", 33.1206f, -117.084f);
		stations.close();
		pick(activity, R.id.departing_select, "oceans");
		pick(activity, R.id.arriving_select, "oceans");
		// The same station at both ends: Get Schedule stays on the search form.
		activity.findViewById(R.id.get_schedule).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof ScheduleSearchFragment);

		pick(activity, R.id.arriving_select, "escondido");
		activity.findViewById(R.id.get_schedule).performClick();
		idle();
		// Crossing carriers also stays on the form, asking for confirmation first.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof ScheduleSearchFragment);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.cross_dialog_title), shadowOf(ask).getTitle());
		// Confirming runs the search.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The server knows no trips of the two carriers together.
		waitFor(() -> activity.findViewById(R.id.no_schedules).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) activity.findViewById(R.id.schedules_list)).getAdapter().getCount());
	}

	@Test
	public void withoutNetworkTheSavedTripsShowWithTheirDialog()
	{
		SchedulesActivity activity = search(home(), "oceans", "depot", MIDWEEK, 8);
		List<String> online = results(activity);
		// Row 0 of a day opens with its header; later rows of the same day have none.
		assertEquals(HEADER + "8:30AM - 9:28AM\nTrack 1\n" + IN_DAYS, online.get(0));
		// A date header opens each service day.
		assertTrue(online.get(1), online.get(1).startsWith("10:30AM"));
		// Row 6 starts the next service day, so it opens with that day's header before its
		// earliest trip.
		assertTrue(online.get(6), online.get(6).startsWith(MIDWEEK.plusDays(1).format(DateTimeFormatter.ofPattern("MMMM d", Locale.getDefault())) + "\n5:50AM"));
		// Back to the form to run the search again.
		activity.onBackPressed();
		idle();

		goOffline();
		// Offline, the same search gives back the rows saved from the online run, along with a
		// dialog saying they are saved rows.
		assertEquals(online, results(activity));
		String dialog = dialogText();
		assertTrue(dialog, dialog.startsWith(activity.getString(R.string.cached_schedule_title) + "\n" + activity.getString(R.string.cached_schedule_msg)));
	}

	@Test
	public void resultsMadeAnewShowTheirTripsAndPageEarlier()
	{
		// Starts the results screen straight from extras with "goSchedules" set, no form filled;
		// scheduleTime is MIDWEEK at 10:00 in the device's zone, as epoch milliseconds.
		Intent intent = new Intent(home(), SchedulesActivity.class).putExtra("goSchedules", true)
			.putExtra("departingStation", "Oceanside Transit Center").putExtra("arrivingStation", "Santa Fe Depot")
			.putExtra("departingCarrier", "nctd").putExtra("arrivingCarrier", "nctd")
			.putExtra("scheduleTime", MIDWEEK.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		ActivityController<SchedulesActivity> controller = Robolectric.buildActivity(SchedulesActivity.class, intent).setup();
		ListView list = controller.get().findViewById(R.id.schedules_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		List<String> first = rows(list);

		// recreate destroys and rebuilds the activity as on a configuration change; the rows must
		// come back unchanged.
		SchedulesActivity activity = controller.recreate().get();
		ListView again = activity.findViewById(R.id.schedules_list);
		waitFor(() -> again.getAdapter().getCount() > 0);
		assertEquals(first, rows(again));
		activity.findViewById(R.id.earlier).performClick();
		// Earlier from 10:00 reaches the 8:30 trip.
		waitFor(() -> firstTimes(activity).equals("8:30AM - 9:28AM"));
	}

	@Test
	public void earlierAndLaterOnAnEmptyListShowTheTripsFound()
	{
		// A search online first gets the app its session.
		SchedulesActivity activity = search(home(), "poinsettia", "old town", MIDWEEK, 10);
		results(activity);
		activity.onBackPressed();
		idle();
		ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
		// Kept so the network can be turned back on after each offline search.
		NetworkInfo online = network.getActiveNetworkInfo();
		// Neither pair has been searched before, so offline there are no saved rows for it and the
		// list comes back empty.
		String[][] trips = { { "oceans", "depot" }, { "encin", "old town" } };
		int[] buttons = { R.id.earlier, R.id.later };
		for (int i = 0; i < trips.length; i++)
		{
			pick(activity, R.id.departing_select, trips[i][0]);
			pick(activity, R.id.arriving_select, trips[i][1]);
			goOffline();
			assertEquals(0, results(activity).size());
			// The network is restored before the press, so the button searches online from the
			// empty list.
			shadowOf(network).setActiveNetworkInfo(online);
			// Earlier for the first pair, Later for the second.
			activity.findViewById(buttons[i]).performClick();
			answered(activity);
			assertTrue(((ListView) activity.findViewById(R.id.schedules_list)).getAdapter().getCount() > 0);
			// Back to the form for the next pair.
			activity.onBackPressed();
			idle();
		}
	}

	@Test
	public void earlierAndLaterPageTheResultsAndSettingsSilenceTheBoard()
	{
		HomeActivity home = home();
		home.getToolbar().getMenu().performIdentifierAction(R.id.menu_settings, 0);
		// The split-flap box starts checked, so this click turns it off.
		next(home, SettingsActivity.class).findViewById(R.id.enable_split_flap).performClick();
		SchedulesActivity activity = search(home, "oceans", "depot", MIDWEEK, 10);
		// From 10:00 the first trip is the 10:30.
		assertEquals(HEADER + "10:30AM - 11:35AM\nTrack 1\n" + IN_DAYS, results(activity).get(0));

		// Later starts from the fourth trip; Earlier goes back two hours at a time until an earlier
		// trip shows, on every press.
		String[] pages = { "5:20PM - 6:25PM", "3:10PM - 4:15PM", "12:15PM - 1:13PM" };
		int[] buttons = { R.id.later, R.id.earlier, R.id.earlier };
		for (int i = 0; i < pages.length; i++)
		{
			// Each press loads a new page asynchronously; the wait ends when the first row shows
			// the expected times.
			activity.findViewById(buttons[i]).performClick();
			String page = pages[i];
			// The lambda needs an effectively final value, hence the copy into page.
			waitFor(() -> firstTimes(activity).equals(page));
		}
		// The board still shows its text with the setting off.
		waitFor(() -> !board(activity).isEmpty());
		// With the setting off, the sound does not loop.
		assertFalse(players.get(0).isLooping());
	}

	@Test
	public void stationPickerFillsAnEmptyTableFromTheServerAndFiltersAsYouType()
	{
		// Straight to Home, so the station table is still empty.
		SchedulesActivity activity = searchScreen(Robolectric.buildActivity(HomeActivity.class).setup().get());
		activity.findViewById(R.id.departing_select).performClick();
		idle();
		// The picker takes over the screen and the toolbar title.
		assertEquals(activity.getString(R.string.search_stations), activity.getToolbar().getTitle());
		ListView list = activity.findViewById(R.id.station_list);
		waitFor(() -> list.getAdapter() != null);
		// With the table empty, the picker loads all 8 stations from the server.
		assertEquals(8, list.getAdapter().getCount());

		((EditText) activity.findViewById(R.id.station_search)).setText("carlsbad");
		// Two stations match "carlsbad"; row 1 is picked.
		waitFor(() -> list.getAdapter().getCount() == 2);
		click(list, 1);
		assertEquals("Carlsbad Village", text(activity, R.id.departing_select));
		// After the pick the form is back, with its own title.
		assertEquals(activity.getString(R.string.search_schedules), activity.getToolbar().getTitle());
		// The picker is not left on the back stack.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void locationButtonOffersTheNearestStations()
	{
		SchedulesActivity activity = searchScreen(home());
		// Asks for the location; the list of nearby stations appears only after a location update
		// arrives.
		activity.findViewById(R.id.nearby_stations).performClick();
		idle();
		LocationManager locations = activity.getSystemService(LocationManager.class);
		// The provider is whichever one the location manager rates best among the enabled ones.
		Location here = new Location(locations.getBestProvider(new Criteria(), true));
		here.setLatitude(32.99);
		here.setLongitude(-117.27);
		// Stamped with the current time, as a fresh update would be.
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Items run nearest first, each with its distance in miles to one decimal.
		assertEquals("Solana Beach (0.3 mi)", dialog.getListView().getAdapter().getItem(0).toString());
		assertTrue(dialog.getListView().getAdapter().getItem(1).toString().startsWith("Encinitas ("));
		shadowOf(dialog).clickOnItem(0);
		idle();
		// Picking an item fills the departure field with the station's name alone.
		assertEquals("Solana Beach", text(activity, R.id.departing_select));
	}

	@Test
	public void locationButtonWithLocationOffLeavesNoWait()
	{
		HomeActivity home = home();
		// Location is switched off before the search screen is made.
		shadowOf(home.getSystemService(LocationManager.class)).setLocationEnabled(false);
		SchedulesActivity activity = searchScreen(home);
		activity.findViewById(R.id.nearby_stations).performClick();
		idle();
		// No progress dialog is left waiting for a location that cannot come.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("progressDialog"));
	}

	@Test
	public void historyRerunsDeletesAndClearsTheLastSearches()
	{
		SchedulesActivity activity = searchScreen(home());
		for (String[] trip : new String[][] { { "oceans", "depot" }, { "encin", "old town" } })
		{
			pick(activity, R.id.departing_select, trip[0]);
			pick(activity, R.id.arriving_select, trip[1]);
			// Each search that runs adds an entry to the history.
			results(activity);
			activity.onBackPressed();
			idle();
		}
		activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_history, 0);
		idle();
		ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.search_history);
		// Newest search first; each row shows departure and arrival on two lines.
		assertEquals("[Encinitas\nOld Town Transit Center\n, Oceanside Transit Center\nSanta Fe Depot\n]", rows(history).toString());

		// Deleting row 0 removes the newer search, leaving the first pair.
		history.getAdapter().getView(0, null, history).findViewById(R.id.delete).performClick();
		assertEquals(1, history.getAdapter().getCount());
		// Tapping an entry finishes this screen and starts a new one with the form filled from
		// that entry.
		history.getAdapter().getView(0, null, history).findViewById(R.id.text).performClick();
		assertTrue(activity.isFinishing());
		SchedulesActivity again = next(activity, SchedulesActivity.class);
		assertEquals("Oceanside Transit Center", text(again, R.id.departing_select));
		assertEquals("Santa Fe Depot", text(again, R.id.arriving_select));

		again.getToolbar().getMenu().performIdentifierAction(R.id.menu_history, 0);
		idle();
		// Clearing empties the history; the dialog opened again shows the no-searches message and
		// no rows.
		ShadowDialog.getLatestDialog().findViewById(R.id.clear_history).performClick();
		again.getToolbar().getMenu().performIdentifierAction(R.id.menu_history, 0);
		idle();
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.no_searches).getVisibility());
		assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.search_history)).getAdapter().getCount());
	}

	@Test
	public void historyStillDeletesWhenTheAppComesBack()
	{
		ActivityController<SchedulesActivity> controller = Robolectric.buildActivity(SchedulesActivity.class).setup();
		// Two entries are written straight into the history table without running a search.
		HistoryDbAdapter history = new HistoryDbAdapter(controller.get());
		history.open();
		history.insertHistory("Oceanside Transit Center", "Santa Fe Depot", "COASTER", "COASTER");
		history.insertHistory("Encinitas", "Old Town Transit Center", "COASTER", "COASTER");
		history.close();
		controller.get().getToolbar().getMenu().performIdentifierAction(R.id.menu_history, 0);
		idle();
		// The activity stops and restarts while the dialog is open, as when the user leaves the
		// app and comes back.
		controller.pause().stop().restart().start().resume();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.search_history);
		// The dialog's list still deletes rows afterwards.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aTripShowsItsDetailsStopsAndMap()
	{
		SchedulesActivity activity = search(home(), "poinsettia", "old town", MIDWEEK, 11);
		// This trip changes trains, so the row names the transfer station.
		assertEquals(HEADER + "12:13PM - 1:05PM\nTrack 1; Transfer Solana Beach\n" + IN_DAYS, results(activity).get(0));
		click(activity.findViewById(R.id.schedules_list), 0);

		View details = activity.findViewById(R.id.fragment_content);
		// The date follows the station pair as month and day without padding.
		assertEquals("Carlsbad Poinsettia - Old Town Transit Center " + MIDWEEK.getMonthValue() + "/" + MIDWEEK.getDayOfMonth(), text(details, R.id.date));
		assertEquals("Train #641 on Track 1\n12:13 PM\nDepart Carlsbad Poinsettia\n12:41 PM\nTransfer Solana Beach\n1:05 PM\nArrive Old Town Transit Center\n",
			screenText(details.findViewById(R.id.stops)));
		// 12:13 PM to 1:05 PM gives 52 minutes.
		assertEquals("Duration: 0h52m", text(details, R.id.duration));
		assertEquals("Fares: Adult $6.50 Senior/Disabled/Medicare $3.25", text(details, R.id.fares));
		// A trip running on time hides the delay line.
		assertEquals(View.GONE, details.findViewById(R.id.delay).getVisibility());

		activity.findViewById(R.id.transit_stops).performClick();
		// The stops view is added only once the stops are loaded.
		waitFor(() -> activity.findViewById(R.id.stops_layout) != null);
		ViewGroup stops = activity.findViewById(R.id.stops_layout);
		assertEquals("Carlsbad Poinsettia\n12:13PM\nEncinitas\n12:23PM\nSolana Beach\n12:41PM\nOld Town Transit Center\n1:05PM\n", screenText(stops));
		// One icon per position: the first stop, a stop passed through, the transfer, the last
		// stop.
		int[] icons = { R.drawable.train_stop_first, R.drawable.train_stop_middle, R.drawable.train_stop_transfer, R.drawable.train_stop_last };
		for (int i = 0; i < icons.length; i++)
			assertEquals(icons[i], shadowOf(((ImageView) stops.getChildAt(i).findViewById(R.id.stop_icon)).getDrawable()).getCreatedFromResId());

		// Back to the details to reach the map button.
		activity.onBackPressed();
		idle();
		activity.findViewById(R.id.trip_map).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		TripMapActivity map = next(activity, TripMapActivity.class);
		// The map fragment is a framework fragment, so it is found through getFragmentManager
		// rather than the support manager.
		ViewGroup mapView = (ViewGroup) ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_fragment)).getView();
		// The first child's tag holds the route's polyline, one point per stop.
		assertEquals(4, ((Polyline) mapView.getChildAt(0).getTag()).getPoints().size());
		assertEquals("Carlsbad Poinsettia\n12:13PM\nEncinitas\n12:23PM\nSolana Beach\n12:41PM\nOld Town Transit Center\n1:05PM\n", screenText(mapView));

		// A session the server has forgotten gets no stops.
		activity.getSharedPreferences("MiviVio", 0).edit().putString("sessionId", "forgotten").commit();
		activity.findViewById(R.id.transit_stops).performClick();
		// The wait needs a dialog whose text begins with the stops error title.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().startsWith(activity.getString(R.string.transit_stop_error_title)));
	}

	@Test
	public void anArriveBySearchIsSavedToMySchedulesOpenedAndDeleted()
	{
		HomeActivity home = home();
		SchedulesActivity activity = search(home, "oceans", "depot", MIDWEEK, 9);
		((View) activity.findViewById(R.id.arrive_radio)).performClick();
		// Arrive-by is chosen after the form is filled and before Get Schedule.
		List<String> rows = results(activity);
		assertEquals(9, rows.size());
		// Row 8, the last of the nine, arrives at 8:45 and carries no date header.
		assertEquals("7:40AM - 8:45AM\nTrack 1\n" + IN_DAYS, rows.get(8));

		activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_favorite, 0);
		idle();
		// The save prompt names both stations and the arrive-by time.
		assertTrue(dialogText(), dialogText().contains("Save Oceanside Transit Center to Santa Fe Depot arriving by 9:00AM to My Schedules?"));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Once the search is saved, the toolbar offers no items.
		assertEquals(0, activity.getToolbar().getMenu().size());

		home.findViewById(R.id.my_schedules_layout).performClick();
		MySchedulesActivity mine = next(home, MySchedulesActivity.class);
		ListView list = mine.findViewById(R.id.schedules_list);
		View row = list.getAdapter().getView(0, null, list);
		// The saved row writes the time with a lowercase "am", unlike the prompt.
		assertEquals("Oceanside Transit Center to Santa Fe Depot\nArrive by 9:00am\n", screenText(row));
		row.findViewById(R.id.text).performClick();
		SchedulesActivity opened = next(mine, SchedulesActivity.class);
		ListView found = opened.findViewById(R.id.schedules_list);
		// Opening the saved search runs it again, giving 9 rows as before.
		waitFor(() -> found.getAdapter().getCount() == 9);
		// Times only, so the comparison below does not depend on date headers.
		List<String> favourite = times(found);

		row.findViewById(R.id.delete).performClick();
		// Deleting asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.no_schedules).getVisibility());

		// The favourite searched for trips arriving by its time today, as the form does.
		SchedulesActivity today = search(home, "oceans", "depot", LocalDate.now(), 9);
		((View) today.findViewById(R.id.arrive_radio)).performClick();
		results(today);
		// Both searches arrive by 9:00 today, so their times match.
		assertEquals(times(today.findViewById(R.id.schedules_list)), favourite);
	}

	@Test
	public void aSavedSearchIsKnownAgainWithinHalfAnHour()
	{
		SchedulesActivity activity = searchScreen(home());
		pick(activity, R.id.departing_select, "oceans");
		pick(activity, R.id.arriving_select, "depot");
		// Today at 9:35, with no date picked.
		at(activity, 9, 35);
		results(activity);
		activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_favorite, 0);
		idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.onBackPressed();
		idle();
		// The same pair and the same time are set again.
		at(activity, 9, 35);
		results(activity);
		// The app finds this search already saved and leaves out the save item.
		assertNull(activity.getToolbar().getMenu().findItem(R.id.menu_favorite));
	}
}
