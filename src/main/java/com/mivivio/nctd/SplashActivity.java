/*
 * Splash screen that, when online, runs a chain of background services and then opens
 * HomeActivity. For a logged-in user it first authorizes the stored token, then fetches the
 * station hash, then reloads stations on first run or when the stations table is empty. Every
 * service hides its errors, and each failure moves on to the next step, so the chain always ends
 * at home. A 6000 ms timer also opens home, and the exit flag lets only the first of these launch
 * it. Offline, a dialog offers retry or offline mode.
 */
package com.mivivio.nctd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;
import com.mivivio.services.AuthorizeTokenService;
import com.mivivio.services.GetStationHashService;
import com.mivivio.services.GetStationsService;
import com.mivivio.services.ThreadHandler;

public class SplashActivity extends Activity
{
	/**
	 * Milliseconds the splash stays up before home when no station reload is needed.
	 */
	private static final int SPLASH_DURATION = 1500;
	/**
	 * Milliseconds after which home opens even if the service chain has not finished.
	 */
	private static final int TIMEOUT_DURATION = 6000;

	private ThreadHandler authorizeTokenHandler = new ThreadHandler();
	private ThreadHandler stationHashHandler = new ThreadHandler();
	private ThreadHandler getStationsHandler = new ThreadHandler();

	/**
	 * Read with default true and then saved as false before any loading starts. The next launch is
	 * therefore not treated as a first run even if this load fails; the empty-table check in
	 * StationHashListener covers that case.
	 */
	private boolean firstRun;
	/**
	 * Set by whichever path reaches home first; later attempts see it and do nothing.
	 */
	private boolean exit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.activity_splash);

		SharedPreferences sp = this.getSharedPreferences("MiviVio", MODE_PRIVATE);
		firstRun = sp.getBoolean("firstRun", true);

		// commit writes synchronously, so the flag is stored before the services start.
		sp.edit().putBoolean("firstRun", false).commit();

		checkConnectivity();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		authorizeTokenHandler.setActivity(this);
		authorizeTokenHandler.resume();

		stationHashHandler.setActivity(this);
		stationHashHandler.resume();

		getStationsHandler.setActivity(this);
		getStationsHandler.resume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		authorizeTokenHandler.pause();
		stationHashHandler.pause();
		getStationsHandler.pause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		authorizeTokenHandler.setActivity(null);
		stationHashHandler.setActivity(null);
		getStationsHandler.setActivity(null);
	}

	private void checkConnectivity()
	{
		// Check on Internet connection.
		final ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// A null result means no active network and leads to the offline dialog.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if(netInfo != null && netInfo.isConnectedOrConnecting())
		{
			// Listeners are assigned only on the online path, and again on each retry that finds a
			// connection.
			authorizeTokenHandler.listener = new AuthorizeTokenListener();
			stationHashHandler.listener = new StationHashListener();
			getStationsHandler.listener = new GetStationsListener();

			UserData userData = StoredData.getInstance(this).getUserData();
			// A logged-in user starts at token authorization, which then triggers the hash fetch.
			// Anyone else starts at the hash fetch.
			if(userData.isLoggedIn())
			{
				AuthorizeTokenService authorizeService = new AuthorizeTokenService(this, authorizeTokenHandler, userData.getAuthToken());
				authorizeService.hideErrors(true);
				authorizeService.execute();
			}
			else
			{
				GetStationHashService stationHashService = new GetStationHashService(this, stationHashHandler);
				stationHashService.hideErrors(true);
				stationHashService.execute();
			}

			// Start up home in 6 seconds regardless of all other handlers.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Start up home.
					if(!exit)
					{
						// Uses the same exit flag as goToHome: if the chain reaches home first
						// this does nothing, and if this fires first, the chain's later goToHome
						// call does nothing.
						exit = true;
						startActivity(new Intent(SplashActivity.this, HomeActivity.class));
						finish();
					}
				}
			}, TIMEOUT_DURATION);
		}
		else
		{
			// Launch offline mode if no network connectivity.
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.base_service_error_title)
				.setMessage(getResources().getString(R.string.connectivity_disabled_msg))
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismissing does not fire the cancel listener, so retry does not also go
						// home. checkConnectivity may show a fresh dialog.
						dialog.dismiss();
						checkConnectivity();
					}
				})
				.setNegativeButton(R.string.offline_mode, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancelling fires the OnCancelListener below, so offline mode reaches
						// home through the same path as a back press or an outside tap.
						dialog.cancel();
					}
				});

			// Back press and an outside tap both cancel the dialog, so each of them also continues
			// to home.
			AlertDialog alert = alertBuilder.create();
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(true);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					goToHome();
				}
			});

			alert.show();
		}
	}

	private void goToHome()
	{
		// Start up home. Don't launch home twice
		if(!exit)
		{
			// Set before startActivity, so a second call arriving later cannot launch home again.
			exit = true;
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		}
	}

	private class AuthorizeTokenListener implements ThreadHandler.ThreadListener
	{
		@Override
		public void threadSuccess()
		{
			// Authorization success moves on to the station hash step.
			GetStationHashService stationHashService = new GetStationHashService(SplashActivity.this, stationHashHandler);
			stationHashService.hideErrors(true);
			stationHashService.execute();
		}

		@Override
		public void threadError(Message message)
		{
			// Something is wrong with our user information, clear it out and don't worry about it.
			StoredData.setUserData(new UserData());
			StoredData.getInstance(SplashActivity.this).commitUserData();
			this.threadSuccess();
		}
	}

	private class StationHashListener implements ThreadHandler.ThreadListener
	{
		@Override
		public void threadSuccess()
		{
			// On first run the count check is skipped and threadError is reused to force a full
			// station load.
			if(firstRun)
			{
				// Always load stations on first run.
				threadError(null);
			}
			else
			{
				// Check if the database is empty.
				StationsDbAdapter db = new StationsDbAdapter(SplashActivity.this);
				// The connection is opened only long enough to count rows.
				db.open();
				int stationsCount = db.getStationsCount();
				db.close();

				// Load stations if no records in the database.
				if(stationsCount == 0)
				{
					// Zero rows means the table was never filled or was emptied, so stations are
					// loaded as on a first run.
					this.threadError(null);
				}
				else
				{
					// Start handler if not first run and database has stations with a short delay to show splash screen.
					new Handler().postDelayed(new Runnable()
					{
						// The SPLASH_DURATION delay keeps the splash visible when nothing needs
						// loading.
						@Override
						public void run()
						{
							goToHome();
						} // end run
					}, SPLASH_DURATION);
				}
			}
		}

		@Override
		public void threadError(Message message)
		{
			// Show loading text.
			findViewById(R.id.splash_loading_text).setVisibility(View.VISIBLE);

			// Called both on hash failure and when success decides a reload is needed, so a failed
			// hash fetch also reloads stations.
			GetStationsService getStationsService = new GetStationsService(SplashActivity.this, getStationsHandler);
			getStationsService.hideErrors(true);
			getStationsService.execute();
		} // end threadError
	}

	private class GetStationsListener implements ThreadHandler.ThreadListener
	{
		/**
		 * Both outcomes end at goToHome, so a failed station load still opens home.
		 */
		public void threadSuccess()
		{
			this.threadError(null);
		} // end threadSuccess

		public void threadError(Message message)
		{
			// Now that we've attempted to populate the database with stops start the activity.
			goToHome();
		} // end threadError
	}
}
