/*
 * Hosts either the schedule results pane or the schedule search pane, chosen from the launching
 * intent's extras, and relays callbacks from station search, login and search history to the right
 * fragment. The most recent schedule search is held in fields so addToFavorites can store it
 * later. One ThreadHandler is attached on resume, paused on pause and given null on destroy, and
 * its listener dismisses the progress dialog on success or error. Back presses close the help
 * slider first, then step back in an attached web view, and only then fall through to the default
 * behavior.
 */
package com.mivivio.nctd;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.webkit.WebView;

import com.mivivio.android.AccountSettingsFragment;
import com.mivivio.android.BaseActivity;
import com.mivivio.android.HelpSlider;
import com.mivivio.android.LoginFragment;
import com.mivivio.android.TaggedFragment;
import com.mivivio.db.FavoriteSchedulesDbAdapter;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.ThreadHandler;

import java.util.Calendar;

public class SchedulesActivity extends BaseActivity implements StationSearchFragment.OnStationSelectedListener, LoginFragment.OnLoginListener
{
	/**
	 * Created in the constructor, but its listener is only assigned in onCreate, so the handler
	 * has no listener before then.
	 */
	private ThreadHandler getStopsHandler;

	private String currentDepart;
	private String currentArrive;
	private String currentDepartCarrier;
	private String currentArriveCarrier;
	private Calendar currentTime;
	private boolean currentArriving;
	private MenuItem favoriteIcon;
	private WebView webView;

	public SchedulesActivity()
	{
		super();

		getStopsHandler = new ThreadHandler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getStopsHandler.listener = new GetStopsListener();
	}

	/**
	 * Only records the values for addToFavorites and does not check them; that check happens when
	 * the favorite is saved.
	 */
	public void setCurrentSchedule(String departStation, String arriveStation, String departCarrier, String arriveCarrier, Calendar time, boolean arriving)
	{
		currentDepart = departStation;
		currentArrive = arriveStation;
		currentDepartCarrier = departCarrier;
		currentArriveCarrier = arriveCarrier;
		currentTime = time;
		currentArriving = arriving;
	}

	/**
	 * Add current search to favorites
	 */
	public void addToFavorites()
	{
		// All four strings must be non-null and non-empty and a time must be set, or nothing is
		// written and the call returns silently.
		if(!Utilities.isNullOrEmpty(currentDepart) && !Utilities.isNullOrEmpty(currentArrive)
			&& !Utilities.isNullOrEmpty(currentDepartCarrier) && !Utilities.isNullOrEmpty(currentArriveCarrier) && (currentTime != null))
		{
			// Opened and closed on every call, so no database connection outlives a single
			// favorite write.
			FavoriteSchedulesDbAdapter db = new FavoriteSchedulesDbAdapter(this);
			db.open();
			db.addFavorite(currentDepart, currentArrive, currentDepartCarrier, currentArriveCarrier, currentTime, currentArriving);
			db.close();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The handler is handed this instance on every resume, because onDestroy gives it null.
		getStopsHandler.setActivity(this);
		getStopsHandler.resume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getStopsHandler.pause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Mirrors setActivity(this) in onResume: once this instance is destroyed, the handler no
		// longer gets it.
		getStopsHandler.setActivity(null);
	}

	@Override
	protected TaggedFragment onCreatePane()
	{
		TaggedFragment fragment = null;
		Bundle args = getIntent().getExtras();
		// Stays false when the intent has no extras, so a bare launch always shows the search
		// pane.
		boolean goSchedules = false;
		if(args != null)
		{
			goSchedules = args.getBoolean("goSchedules");
		}
		if(goSchedules)
		{
			// The results pane receives the whole extras bundle unchanged.
			fragment = new SchedulesFragment();
			fragment.setArguments(args);
		}
		else
		{
			fragment = new ScheduleSearchFragment();
			// The tag is required: onStationSelected finds this fragment by
			// ScheduleSearchFragment.TAG, and without it station picks would be ignored.
			fragment.setFragmentTag(ScheduleSearchFragment.TAG);

			Bundle setArgs = new Bundle();
			// Only the four station and carrier strings are copied, and a missing key is copied as
			// null. With no extras at all, the fragment gets no arguments.
			if(args != null && args.size() > 0)
			{
				setArgs.putString("departingStation", args.getString("departingStation"));
				setArgs.putString("arrivingStation", args.getString("arrivingStation"));
				setArgs.putString("departingCarrier", args.getString("departingCarrier"));
				setArgs.putString("arrivingCarrier", args.getString("arrivingCarrier"));

				fragment.setArguments(setArgs);
			}
		}
		return fragment;
	}

	public void setWebView(WebView webView)
	{
		this.webView = webView;
	}

	@Override
	public void onBackPressed()
	{
		// Back is handled in order: help slider, then web view history, then the default.
		HelpSlider helpSlider = this.getHelpSlider();
		if(helpSlider != null && helpSlider.isShowing())
		{
			helpSlider.hide();
		}
		else if(webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Success and error are handled the same way, because either outcome ends the wait shown by
	 * the progress dialog.
	 */
	private class GetStopsListener implements ThreadHandler.ThreadListener
	{
		public void threadSuccess()
		{
			dismissProgressDialog();
		}

		public void threadError(Message message)
		{
			dismissProgressDialog();
		}
	}

	/**
	 * Checks a picked history entry against the stations table and relaunches this activity
	 * prefilled with it. Known departure and arrival are both kept. An unknown arrival blanks the
	 * departure too. An unknown departure leaves all four blank. If the second lookup returns a
	 * null cursor, the departure is kept and the arrival stays blank.
	 */
	private SearchHistoryDialogFragment.OnSearchSelectedListener historyListener = new SearchHistoryDialogFragment.OnSearchSelectedListener()
	{
		@Override
		public void onSearchSelected(String departStation, String arriveStation, String departCarrier, String arriveCarrier)
		{
			String depart = "";
			String arrive = "";
			String depCarrier = "";
			String arrCarrier = "";

			// Validate stops are in the stations database.
			StationsDbAdapter db = new StationsDbAdapter(SchedulesActivity.this);
			db.open();
			Cursor c = db.getStation(departStation);

			if(c != null && (c.getCount() > 0))
			{
				depart = departStation;
				depCarrier = departCarrier;

				// The departure cursor is closed before c is reused for the arrival lookup, so
				// only one cursor is open at a time.
				c.close();
				c = db.getStation(arriveStation);

				if(c != null)
				{
					if(c.getCount() > 0)
					{
						arrive = arriveStation;
						arrCarrier = arriveCarrier;
					}
					else
					{
						depart = "";
						depCarrier = "";
					}
				}
			}

			// Closes whichever cursor c holds last, either the departure one when that lookup
			// failed or the arrival one.
			if(c != null)
			{
				c.close();
			}
			db.close();

			// No goSchedules extra is set, so onCreatePane in the new instance builds the search
			// pane and copies these four values into it.
			Intent schedulesIntent = new Intent(SchedulesActivity.this, SchedulesActivity.class);
			schedulesIntent.putExtra("departingStation", depart);
			schedulesIntent.putExtra("arrivingStation", arrive);
			schedulesIntent.putExtra("departingCarrier", depCarrier);
			schedulesIntent.putExtra("arrivingCarrier", arrCarrier);
			startActivity(schedulesIntent);

			// Finishing replaces the current instance with the new one instead of stacking a
			// second one.
			finish();
		} // end onSearchSelected
	}; // end historyListener

	@Override
	public void onStationSelected(boolean arriving, Cursor cursor)
	{
		// Returns null when the search pane is not showing, for example when the results pane is
		// up, and then the pick is ignored.
		ScheduleSearchFragment searchFragment = (ScheduleSearchFragment)getSupportFragmentManager().findFragmentByTag(ScheduleSearchFragment.TAG);
		if(searchFragment != null)
		{
			if(arriving)
			{
				// The cursor must already be on the selected row and have CarrierName and
				// StationName columns.
				searchFragment.setArrivingStation(cursor.getString(cursor.getColumnIndex("CarrierName")),
					cursor.getString(cursor.getColumnIndex("StationName")));
			}
			else
			{
				String carrier = cursor.getString(cursor.getColumnIndex("CarrierName"));
				String station = cursor.getString(cursor.getColumnIndex("StationName"));
				searchFragment.setDepartingStation(carrier, station);
			}
		}
	}

	@Override
	public void onLoggedIn()
	{
		// Swaps the content area for account settings and adds the change to the back stack, so
		// back returns to the previous pane.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment fragment = new AccountSettingsFragment();
		ft.replace(R.id.fragment_content, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
}
