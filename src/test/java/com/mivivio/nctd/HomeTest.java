/*
 * Checks the home screen with Robolectric: its tiles start the right screens, messages from the
 * server become cards, the split-flap setting persists, the alerts web page handles back through
 * its own history, and a double tap on the top bar shows help. Each test works on its own freshly
 * built home activity.
 */
package com.mivivio.nctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.mivivio.AppTestCase;
import com.mivivio.android.SettingsActivity;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.android.WebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class HomeTest extends AppTestCase
{
	/**
	 * JUnit makes a new test instance for each test method, so each test gets a newly created and
	 * set-up home activity.
	 */
	private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

	private void tap(View view, long downTime)
	{
		// Down and up at the same point 50 ms apart make one tap; sharing downTime keeps both
		// events in one gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void tilesOpenTheirScreensAndTheServersMessagesBecomeCards()
	{
		// Parallel arrays: the tile at each index must start the screen at the same index.
		int[] tiles = { R.id.my_tickets_layout, R.id.my_schedules_layout, R.id.search_schedules_layout, R.id.locations_layout, R.id.alerts_layout, R.id.purchase_button };
		Class<?>[] screens = { TicketsActivity.class, MySchedulesActivity.class, SchedulesActivity.class, BusActivity.class, WebviewActivity.class, TicketPurchaseActivity.class };
		for (int i = 0; i < tiles.length; i++)
		{
			home.findViewById(tiles[i]).performClick();
			// getNextStartedActivity consumes the recorded intent, so each check sees only the
			// start caused by its own click.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		ViewGroup cards = home.findViewById(R.id.home_cards);
		// Cards are built only once the server's messages arrive.
		waitFor(() -> cards.getChildCount() > 0);
		String text = screenText(cards);
		assertTrue(text, text.startsWith("Weekend track work: trains between Oceanside"));
		assertTrue(text, text.contains("Mobile tickets are now valid on every train of the line."));
		// The login card comes after the server's messages.
		assertTrue(text, text.endsWith(home.getString(R.string.login_message) + "\n"));

		// Tapping the first card's message opens its link in the browser with a view intent.
		cards.getChildAt(0).findViewById(R.id.card_message).performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://127.0.0.1/alerts", browser.getDataString());
	}

	@Test
	public void settingsKeepTheSplitFlapChoice()
	{
		home.getToolbar().getMenu().performIdentifierAction(R.id.menu_settings, 0);
		SettingsActivity settings = next(home, SettingsActivity.class);
		CheckBox splitFlap = settings.findViewById(R.id.enable_split_flap);
		// The box starts checked.
		assertTrue(splitFlap.isChecked());
		splitFlap.performClick();

		home.getToolbar().getMenu().performIdentifierAction(R.id.menu_settings, 0);
		// A freshly started settings screen reads the stored value, so its unchecked box shows the
		// choice was saved, not just kept in the old view.
		CheckBox again = next(home, SettingsActivity.class).findViewById(R.id.enable_split_flap);
		assertFalse(again.isChecked());
	}

	@Test
	public void alertsLoadTheirPageAndBackStepsThroughItsHistory()
	{
		home.findViewById(R.id.alerts_layout).performClick();
		WebviewActivity alerts = next(home, WebviewActivity.class);
		assertEquals(home.getString(R.string.alerts), alerts.getToolbar().getTitle());
		WebView webView = alerts.findViewById(R.id.web_view);
		ShadowWebView page = shadowOf(webView);
		assertEquals("https://localhost/alerts", page.getLastLoadedUrl());

		// The page loads, then the user follows a link on it.
		page.pushEntryToHistory(page.getLastLoadedUrl());
		// The web view client keeps the link load inside the view, so the followed link becomes
		// the last loaded URL.
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/alerts#track-work");
		assertEquals("https://localhost/alerts#track-work", page.getLastLoadedUrl());
		// The shadow does not record history itself, so each loaded page is pushed by hand, giving
		// two entries.
		page.pushEntryToHistory(page.getLastLoadedUrl());

		alerts.onBackPressed();
		// The first back press goes back in the page history instead of closing the screen.
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(alerts.isFinishing());
		alerts.onBackPressed();
		// With no earlier page left, the second press finishes the screen.
		assertTrue(alerts.isFinishing());
	}

	@Test
	public void aDoubleTapOnTheBarShowsTheHelpAndBackHidesIt()
	{
		View bar = home.findViewById(R.id.mivivio_bar);
		long now = SystemClock.uptimeMillis();
		tap(bar, now);
		// The second tap starts 150 ms after the first, inside the platform's double-tap window,
		// so the bar sees a double tap.
		tap(bar, now + 150);
		String help = home.getString(R.string.help_home_text);
		assertTrue(screenText(home.getWindow().getDecorView()).contains(help));

		// Back hides the help first and leaves the home screen open.
		home.onBackPressed();
		assertFalse(screenText(home.getWindow().getDecorView()).contains(help));
		assertFalse(home.isFinishing());
	}
}
