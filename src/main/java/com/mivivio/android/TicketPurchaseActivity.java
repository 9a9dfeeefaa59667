/*
 * Hosts the ticket purchase web page in TicketPurchaseFragment and decides which auth token the
 * page loads with. After creation, a stored non-empty token is checked by AuthorizeTokenService.
 * On success the page loads with the stored token; on failure the token and logged-in flag are
 * cleared, a login is offered and the page loads with an empty token. With no stored token, the
 * page loads at once with an empty one. The stations from the starting intent are passed every
 * time, and the fragment's WebView and start URL, set through setters, drive the back button.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.AuthorizeTokenService;
import com.mivivio.services.ThreadHandler;

public class TicketPurchaseActivity extends BaseActivity {
	/**
	 * Stays null until the fragment calls setWebView; while it is null, back skips the return to
	 * the start page.
	 */
	private WebView webView;
	private String startPageUrl;
	private String departStation;
	private String arriveStation;
	/**
	 * Its listener is set in onCreate; the activity is attached in onResume and detached in
	 * onDestroy.
	 */
	private ThreadHandler authorizeTokenHandler = new ThreadHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setPageTitle(R.string.purchase_tickets);

		Bundle args = getIntent().getExtras();
		// With no extras, both stations stay null and are passed to the page that way.
		if (args != null && args.size() > 0) {
			departStation = args.getString("departingStation");
			arriveStation = args.getString("arrivingStation");
		}

		// Init thread handlers
		authorizeTokenHandler.listener = new AuthorizeTokenListener();

	}

	@Override
	protected TaggedFragment onCreatePane() {
		TaggedFragment fragment = new TicketPurchaseFragment();
		// The tag lets onPostCreate and the listener find this fragment with findFragmentByTag.
		fragment.setFragmentTag(TicketPurchaseFragment.TAG);
		return fragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		UserData userData = StoredData.getInstance(this).getUserData();
		String authToken = userData.getAuthToken();

		// Only a stored token starts the check; the progress dialog stays up until one of the
		// listener methods dismisses it.
		if (!Utilities.isNullOrEmpty(authToken)) {
			showProgressDialog();
			AuthorizeTokenService authorizeService = new AuthorizeTokenService(
					this, authorizeTokenHandler, authToken);
			authorizeService.hideErrors(true);
			authorizeService.execute();
		} else {
			TicketPurchaseFragment purchaseFragment = (TicketPurchaseFragment) getSupportFragmentManager()
					.findFragmentByTag(TicketPurchaseFragment.TAG);
			// If no fragment is found under the tag, no page is loaded.
			if (purchaseFragment != null)
				purchaseFragment.startLoadUrl("", departStation,
						arriveStation);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity is attached again on each resume, and the handler is resumed here and
		// paused in onPause.
		authorizeTokenHandler.setActivity(this);
		authorizeTokenHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		authorizeTokenHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		authorizeTokenHandler.setActivity(null);
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setStartPageUrl(String url) {
		startPageUrl = url;
	}

	public String getStartPageUrl() {
		return startPageUrl;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open help slider. It then returns the WebView to the start page
		// only when the start URL is known and the current URL is neither that URL nor one
		// containing "finished". Otherwise back closes the activity.
		HelpSlider helpSlider = getHelpSlider();

		// Let the help slider get first chance to handle the back button
		if (helpSlider != null && helpSlider.isShowing()) {
			helpSlider.hide();
		} else if (webView != null && webView.canGoBack()
				&& !TextUtils.isEmpty(startPageUrl)
				&& !webView.getUrl().contentEquals(startPageUrl)
				&& !webView.getUrl().contains("finished")) {
			// We're not on the start page nor the last transaction screen so
			// return to the start page
			webView.loadUrl(startPageUrl);
		} else {
			// We're back to the start page or on the last transaction screen so
			// close the activity
			super.onBackPressed();
		}
	}

	/**
	 * Receives the result of the token check through authorizeTokenHandler.
	 */
	private class AuthorizeTokenListener implements ThreadHandler.ThreadListener {

		/**
		 * Reads the token again from StoredData instead of reusing the local variable from
		 * onPostCreate.
		 */
		public void threadSuccess() {
			dismissProgressDialog();

			// Initialize the purchase web page with the auth token
			TicketPurchaseFragment purchaseFragment = (TicketPurchaseFragment) getSupportFragmentManager()
					.findFragmentByTag(TicketPurchaseFragment.TAG);
			if (purchaseFragment != null)
				purchaseFragment.startLoadUrl(StoredData.getInstance(
						TicketPurchaseActivity.this).getUserData()
						.getAuthToken(), departStation, arriveStation);
		}

		public void threadError(Message message) {
			// Invalidate the auth saved in user data
			UserData userData = StoredData
					.getInstance(TicketPurchaseActivity.this).getUserData();
			// After the token is cleared and committed, a later onPostCreate takes the empty-token
			// path and runs no check.
			userData.setAuthToken("");
			userData.setLoggedIn(false);
			StoredData.setUserData(userData);
			StoredData.getInstance(TicketPurchaseActivity.this)
					.commitUserData();
			// The progress dialog is closed before the alert opens, so the two are never shown
			// together.
			dismissProgressDialog();

			// Inform the user that the auth token failed validation
			new AlertDialog.Builder(TicketPurchaseActivity.this)
					.setTitle(R.string.authtoken_invalid_title)
					.setMessage(R.string.authtoken_invalid_msg)
					.setNegativeButton(R.string.close,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(R.string.login,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// LoginActivity is started on top, and this activity is not
									// finished.
									dialog.dismiss();

									// LoginActivity hosts the LoginFragment; this screen is no login host.
									startActivity(new Intent(TicketPurchaseActivity.this, LoginActivity.class));
								}
							}).show();

			// Initialize the purchase web page with an empty auth token
			TicketPurchaseFragment purchaseFragment = (TicketPurchaseFragment) getSupportFragmentManager()
					.findFragmentByTag(TicketPurchaseFragment.TAG);
			// The page loads with an empty token right away, without waiting for the user's choice
			// in the alert.
			if (purchaseFragment != null)
				purchaseFragment.startLoadUrl("", departStation,
						arriveStation);
		}

	}

}
