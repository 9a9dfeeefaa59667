/*
 * Tests the account flows end to end from the home screen. The login screen or the account
 * settings are reached through the toolbar's account menu, the test waits for the services'
 * answers, then checks both what the screens show and the UserData that StoredData keeps. Each
 * test registers a fresh account of its own, which the later steps log into, edit or log out of.
 */
package com.mivivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivivio.AppTestCase;
import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;
import com.mivivio.nctd.HomeActivity;
import com.mivivio.services.AuthorizeTokenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase
{
	/**
	 * JUnit makes a new instance for each test, so every test gets its own set-up home screen. The
	 * fields initialize in order, so home reads the controller after setup.
	 */
	private final ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
	private final HomeActivity home = homeController.get();
	/**
	 * nanoTime makes the address differ from test to test, so each test registers a different
	 * account.
	 */
	private final String email = "user" + System.nanoTime() + "@example.com";
	/** Form characters in a password reach the server unchanged. */
	private static final String PASSWORD = "se&cret+1%";

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Called anew at each check rather than kept in a field.
	 */
	private static UserData user()
	{
		return StoredData.getInstance(RuntimeEnvironment.getApplication()).getUserData();
	}

	/** Home's account menu item: the login screen when logged out, else the account settings. */
	private <T extends Activity> T openAccount(Class<T> type)
	{
		// performIdentifierAction runs the item's handler as a tap would; next then checks which
		// screen it started.
		home.getToolbar().getMenu().performIdentifierAction(R.id.menu_account_settings, 0);
		return next(home, type);
	}

	private LoginActivity logIn(String mail, String password)
	{
		// Works only while no user is stored as logged in; otherwise the menu opens the account
		// settings and next fails its class check.
		LoginActivity login = openAccount(LoginActivity.class);
		type(login, R.id.email_edit, mail);
		type(login, R.id.password_edit, password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	private void createAccount()
	{
		LoginActivity login = openAccount(LoginActivity.class);
		// Switches the form to account creation before the name fields are filled.
		login.findViewById(R.id.switch_mode).performClick();
		type(login, R.id.email_edit, email);
		type(login, R.id.password_edit, PASSWORD);
		type(login, R.id.first_name_edit, "Ann");
		type(login, R.id.last_name_edit, "Lee");
		login.findViewById(R.id.login).performClick();
		// Waits for the screen to close itself, which the tests take as success; an error leaves
		// it open, as the wrong-password step shows.
		waitFor(login::isFinishing);
	}

	private AccountSettingsActivity openSettings()
	{
		AccountSettingsActivity settings = openAccount(AccountSettingsActivity.class);
		// The settings screen sends a request as it opens, and answered waits until its progress
		// dialog is gone so the fields show the reply.
		answered(settings);
		return settings;
	}

	@Test
	public void createAnAccountAndLogInFromHomesAccountMenu()
	{
		createAccount();
		assertTrue(user().isLoggedIn());
		// A pause and resume lets home show the logged-in state; waitFor then polls until the
		// welcome card names the user.
		homeController.pause().resume();
		waitFor(() -> screenText(home.findViewById(R.id.home_cards)).contains("Welcome, Ann."));
		// The card points at the toolbar's icon for the account settings.
		assertNotNull(home.getToolbar().getMenu().findItem(R.id.menu_account_settings).getIcon());

		// On a device where no one is logged in, a wrong password shows the server's message.
		storeUser(new UserData());
		// The account still exists on the server, so only the password is wrong here.
		LoginActivity login = logIn(email, "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The email address or password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The screen stays open after the error, so the next steps can retry in the same form.
		assertFalse(login.isFinishing());

		type(login, R.id.password_edit, PASSWORD);
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		// The last name was only typed at sign-up, so it reaching the local user shows that login
		// fills the user from the server's reply.
		assertEquals(email, user().getEmail());
		assertEquals("Lee", user().getLastName());
	}

	@Test
	public void accountSettingsShowTheServersStateOpenTheWalletAndLogOut()
	{
		createAccount();
		// Marks the stored copy as verified, so the pending text checked below can only come from
		// the server's state.
		UserData stale = user();
		stale.setEmailVerified(true);
		storeUser(stale);

		AccountSettingsActivity settings = openSettings();
		// A second progress dialog, as a rebuilt view shows, replaces the first, so one dismissal ends it.
		settings.showProgressDialog();
		// idle lets each show commit its dialog fragment before the next one is asked for.
		idle();
		settings.showProgressDialog();
		idle();
		settings.dismissProgressDialog();
		// Also waits for the request the screen started when it opened.
		answered(settings);
		assertEquals(email, ((TextView) settings.findViewById(R.id.logged_in_as)).getText().toString());
		assertEquals(settings.getString(R.string.email_pending), ((TextView) settings.findViewById(R.id.email_verified)).getText().toString());

		settings.findViewById(R.id.manage_wallet).performClick();
		WebviewActivity wallet = next(settings, WebviewActivity.class);
		// The wallet page is loaded with the current token and the transit id in its query.
		assertEquals("https://localhost/wallet/manage?authtoken=" + user().getAuthToken() + "&transitid=nctd",
			shadowOf((WebView) wallet.findViewById(R.id.web_view)).getLastLoadedUrl());

		settings.getToolbar().getMenu().performIdentifierAction(R.id.menu_logout, 0);
		// Confirms the logout dialog; the screen then closes and the stored user is no longer
		// logged in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(settings.isFinishing());
		assertFalse(user().isLoggedIn());
	}

	@Test
	public void aRefusedTokenLogsOutOfTheAccountSettings()
	{
		createAccount();
		UserData user = user();
		// A token the server doesn't know makes the settings screen log the user out and close
		// itself on opening.
		user.setAuthToken("no-such-token");
		storeUser(user);

		AccountSettingsActivity settings = openAccount(AccountSettingsActivity.class);
		waitFor(settings::isFinishing);
		assertFalse(user().isLoggedIn());
	}

	@Test
	public void anAcceptedTokenWithoutNameOrEmailKeepsTheUserLoggedIn()
	{
		storeUser(new UserData());
		// Feeds processResponse a reply holding only a token, without the network; it must still
		// report success and keep the user logged in.
		assertTrue(new AuthorizeTokenService(RuntimeEnvironment.getApplication(), null, "t")
			.processResponse("{\"status\":\"success\",\"data\":{\"authtoken\":\"t\"}}"));
		assertTrue(user().isLoggedIn());
	}

	@Test
	public void changeTheEmail()
	{
		createAccount();
		AccountSettingsActivity settings = openSettings();
		// The first click opens the email form; the second, after typing, submits it.
		settings.findViewById(R.id.change_email).performClick();
		idle();
		String newEmail = "new" + email;
		type(settings, R.id.password_edit, PASSWORD);
		type(settings, R.id.new_email_edit, newEmail);
		settings.findViewById(R.id.change_email).performClick();

		// The success toast shows the server accepted the change; idle then lets the screen update
		// its label.
		waitFor(() -> settings.getString(R.string.change_email_success).equals(ShadowToast.getTextOfLatestToast()));
		idle();
		assertEquals(newEmail, ((TextView) settings.findViewById(R.id.logged_in_as)).getText().toString());
		assertEquals(newEmail, user().getEmail());
	}

	@Test
	public void changeThePasswordAndOpenTheResetPage()
	{
		createAccount();
		AccountSettingsActivity settings = openSettings();
		settings.findViewById(R.id.change_password).performClick();
		idle();

		type(settings, R.id.old_password_edit, PASSWORD);
		type(settings, R.id.new_password_edit, "secret&2+");
		// The confirmation differs from the new password, so the screen rejects the form at once
		// with an alert; nothing is awaited before the assertion.
		type(settings, R.id.confirm_password_edit, "secret3");
		settings.findViewById(R.id.change_password).performClick();
		assertEquals(settings.getString(R.string.password_error_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		settings.findViewById(R.id.forgot_password_layout).performClick();
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The reset page gets the account's email with @ percent-encoded as %40.
		assertEquals("https://localhost/users/passwordreset?emailaddress=" + email.replace("@", "%40") + "&transitid=nctd", browser.getDataString());

		// With a matching confirmation the second submission goes to the server.
		type(settings, R.id.confirm_password_edit, "secret&2+");
		settings.findViewById(R.id.change_password).performClick();
		waitFor(() -> settings.getString(R.string.change_password_success).equals(ShadowToast.getTextOfLatestToast()));

		// The new password now logs in.
		storeUser(new UserData());
		// Logging in with the new password proves the server stored it; its & and + show that form
		// characters survive.
		LoginActivity login = logIn(email, "secret&2+");
		waitFor(login::isFinishing);
		assertTrue(user().isLoggedIn());
	}
}
