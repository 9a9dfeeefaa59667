/*
 * Tests the splash screen under Robolectric in three areas: loading stations into the local
 * database, the no-network dialog, and checking a stored login. Each test runs the splash screen
 * one or more times and then reads the results from the stations database and StoredData. Both
 * persist between runs within a test, so a later run sees what an earlier one wrote. The login
 * test uses a real registration first, so the stored token is one the server knows.
 */
package com.mivivio.nctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mivivio.AppTestCase;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;
import com.mivivio.services.GetStationsService;
import com.mivivio.services.RegisterAccountService;
import com.mivivio.services.ThreadHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SplashTest extends AppTestCase
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the splash screen and waits until it opens Home; tells whether it loaded the stations. */
	private boolean runSplash()
	{
		// setup() takes the activity through creation and resumption. Any loading it starts on
		// another thread may still be running afterwards.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash screen starts Home only after its work ends, so the first started intent
		// marks the end of loading.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		next(splash, HomeActivity.class);
		// The loading text is read after Home has started. Its visibility is the only sign of
		// whether this run loaded the stations.
		return splash.findViewById(R.id.splash_loading_text).getVisibility() == View.VISIBLE;
	}

	private int stationsCount()
	{
		// A new adapter is opened and closed on each call, so no open handle is left over between
		// runs.
		StationsDbAdapter db = new StationsDbAdapter(app);
		db.open();
		int count = db.getStationsCount();
		db.close();
		return count;
	}

	@Test
	public void firstRunLoadsTheStationsAndALaterRunWithTheSameHashDoesNot()
	{
		assertTrue(runSplash());
		// The same count is checked after the second run, which shows nothing was added or
		// duplicated.
		assertEquals(8, stationsCount());
		StationsDbAdapter db = new StationsDbAdapter(app);
		db.open();
		// Exactly one match for a name shows that the first load stored no duplicate rows.
		assertEquals(1, db.getStation("Solana Beach").getCount());
		db.close();

		// The second run finds stations already present and hides its loading text.
		assertFalse(runSplash());
		assertEquals(8, stationsCount());
	}

	@Test
	public void aLaterRunWithAnEmptyStationTableLoadsThemAgain()
	{
		runSplash();
		StationsDbAdapter db = new StationsDbAdapter(app);
		db.open();
		// Only the table is emptied and nothing else changes, so any reload must come from the
		// empty table itself.
		db.truncateStations();
		db.close();

		assertTrue(runSplash());
		assertEquals(8, stationsCount());
	}

	@Test
	public void aStationListWithABadCoordinateIsAFailure()
	{
		// A non-numeric latitude makes the whole response fail, not just that one station.
		assertFalse(new GetStationsService(app, null).processResponse(
			"{\"NCTD\":[{\"stationname\":\"Oceanside\",\"stationid\":\"1\",\"latitude\":\"north\",\"longitude\":\"-117.4\"}]}"));
	}

	@Test
	public void withoutNetworkRetryChecksAgainAndOfflineModeOpensHome()
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so that it can be restored for the second half of the
		// test.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the splash screen shows its dialog during setup instead of
		// loading.
		shadowOf(cm).setActiveNetworkInfo(null);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button retries. Still offline, the check fails again and shows a new
		// dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// assertNotSame proves that a new dialog was built, not that the old one stayed open.
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());

		// The negative button goes to Home without loading, which is why the station count stays
		// at zero.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		next(splash, HomeActivity.class);
		assertEquals(0, stationsCount());

		// Back online, Retry goes on to load the stations.
		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The network comes back after the dialog appears but before Retry, so only the retry's
		// check can see it.
		shadowOf(cm).setActiveNetworkInfo(network);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
		next(second, HomeActivity.class);
		assertEquals(8, stationsCount());
	}

	@Test
	public void aStoredLoginIsCheckedAndClearedWhenRefused()
	{
		// nanoTime makes the address unique, because the server refuses to register an email that
		// already has an account.
		String email = "splash" + System.nanoTime() + "@example.com";
		new RegisterAccountService(app, new ThreadHandler(), email, "secret", "Ann", "Lee").execute();
		// Registration runs off the main thread. It is finished once StoredData holds a logged-in
		// user.
		waitFor(() -> StoredData.getInstance(app).getUserData().isLoggedIn());

		UserData user = StoredData.getInstance(app).getUserData();
		// A local change that the server never saw makes it visible whether the splash screen
		// replaced the profile.
		user.setFirstName("Stale");
		storeUser(user);

		// The server's profile replaces the stored one.
		runSplash();
		user = StoredData.getInstance(app).getUserData();
		assertTrue(user.isLoggedIn());
		assertEquals("Ann", user.getFirstName());

		// The server knows no such token, so the splash screen's check is refused and the stored
		// login is cleared.
		user.setAuthToken("no-such-token");
		storeUser(user);
		runSplash();
		user = StoredData.getInstance(app).getUserData();
		assertFalse(user.isLoggedIn());
		assertEquals("", user.getEmail());
	}
}
