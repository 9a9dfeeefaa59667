/*
 * Robolectric tests that drive tickets from purchase through activation to history, with the app's
 * real clock. Purchases post the checkout form straight to the HTTPS host. My Tickets is then
 * opened from Home, the services it started are run by hand, and each ticket screen is built from
 * the intent its caller started. Tests share the StoredData and RuntimeData singletons and the
 * token database. The pagers list holds every ticket screen built so closePagers can end them.
 * Tickets must be bought before My Tickets opens so its sync sees them, and runStartedServices
 * must follow the step that started the services.
 */
package com.mivivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.AppTestCase;
import com.mivivio.R;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.AppException;
import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;
import com.mivivio.nctd.HomeActivity;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.RegisterAccountService;
import com.mivivio.services.TicketSyncService;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Billing;
import standin.StandInServer;

/**
 * Tickets: My Tickets, buying, the ticket's status with activation and security token, its barcode
 * and its information. The app's clock (Calendar) is the real one, so tickets are set in time by
 * the server's data: the travel date bought and activations made some time ago.
 */
public class TicketsTest extends AppTestCase
{
	/**
	 * Set in setUp; every helper that reads stored data or started services goes through it.
	 */
	private Application app;
	/**
	 * Filled only by pager(), so every ticket screen a test builds is destroyed after the test,
	 * including ones that have already finished.
	 */
	private final List<ActivityController<TicketPagerActivity>> pagers = new ArrayList<>();

	/**
	 * Clears the recorded AppExceptions so each test starts from an empty list, which the isEmpty
	 * and size checks rely on.
	 */
	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		RuntimeData.getInstance().setAppExceptions(new ArrayList<AppException>());
	}

	/** Ends the ticket screens, as the system does once they finish or the test is over; that stops their timers. */
	@After
	public void closePagers()
	{
		// The controller steps run in lifecycle order, pause then stop then destroy, because they
		// are only valid from the state before.
		for (ActivityController<TicketPagerActivity> controller : pagers)
			controller.pause().stop().destroy();
		// Clearing lets a test call closePagers itself and still have the @After run do nothing
		// more on those screens.
		pagers.clear();
	}

	/** Fetches a page as the WebView would: a GET, or a POST of the form given. */
	private static String fetch(String url, String form) throws IOException
	{
		// The cast holds only for https URLs, and every caller passes one.
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		// A null form gives a GET; otherwise setDoOutput makes the request a POST carrying the
		// form as its body.
		if (form != null)
		{
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request, and an error status makes it throw
		// IOException, which fails the test.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The link a page goes on to, or offers. */
	private static String link(String page)
	{
		Matcher link = Pattern.compile("\"((mivivio|https)://[^\"]+)\"").matcher(page);
		// The page is the failure message, so a page without a link is shown in full.
		assertTrue(page, link.find());
		return link.group(1);
	}

	/** Plays the purchase page: posts its checkout form for this device, as the page does, and gives the reply page. */
	private String checkout(String product, LocalDate travelDate) throws IOException
	{
		// The device id ties the purchase to this device so My Tickets' sync finds it, and
		// LocalDate prints the date as year-month-day.
		return fetch("https://localhost/ticketpurchase/checkout", "deviceid=" + Utilities.getDeviceId(app) + "&transitid=nctd&product=" + product
			+ "&station1=Oceanside+Transit+Center&station2=Encinitas&traveldate=" + travelDate + "&quantity=1&firstname=Ana&lastname=Ruiz&cardnumber=4111+1111+1111+1111");
	}

	/** A paid checkout: only here, among the tests, is the billing stand-in set to pay. */
	private String buy(String product, LocalDate travelDate) throws IOException
	{
		// Keeps the current processor so the finally block can put it back.
		Billing.Processor unpaid = Billing.processor;
		// Approves any card and amount for this one checkout.
		Billing.processor = (cardNumber, amount) -> true;
		try
		{
			return checkout(product, travelDate);
		}
		finally
		{
			// Restored even when checkout throws, so later checkouts in the test are declined
			// again.
			Billing.processor = unpaid;
		}
	}

	/** Runs the services the app started, as the host would, but for the skipped ones. */
	@SuppressWarnings("unchecked")
	private void runStartedServices(Class<?>... skipped) throws Exception
	{
		Intent intent;
		// Each call removes one intent, and the loop polls until none are left, so services queued
		// while it runs are picked up too.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Every started service is assumed to be an IntentService; the cast does not check
			// this, so another kind fails later when it is built.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			// Skipped services are still taken off the queue, so they are not run later either.
			if (!Arrays.asList(skipped).contains(type))
				Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
		}
	}

	/**
	 * Each call builds a new Home and returns the TicketsActivity that its My Tickets tile starts.
	 */
	private static TicketsActivity openMyTickets()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.my_tickets_layout).performClick();
		return next(home, TicketsActivity.class);
	}

	/** Runs the services My Tickets started and waits until its tickets and today's token are in. */
	private TicketsActivity synced(TicketsActivity tickets) throws Exception
	{
		// The services run first because the tickets and today's token that answered waits for
		// come from them.
		runStartedServices();
		answered(tickets);
		return tickets;
	}

	/**
	 * Tests call this again after changing stored data to get a freshly synced list.
	 */
	private TicketsActivity myTickets() throws Exception
	{
		return synced(openMyTickets());
	}

	private static ListView list(TicketsActivity tickets)
	{
		return (ListView) tickets.findViewById(R.id.tickets_list);
	}

	private static View row(TicketsActivity tickets, int position)
	{
		// A null convertView makes the adapter build a new row view on each call.
		return list(tickets).getAdapter().getView(position, null, list(tickets));
	}

	/** Shows the ticket screen that the given one started, as the system would. */
	private TicketPagerActivity pager(Activity from)
	{
		// Fails here if the screen started something other than the ticket pager; no started
		// activity at all ends in a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(TicketPagerActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is kept so closePagers can end the screen and tests can pause and resume
		// it.
		ActivityController<TicketPagerActivity> controller = Robolectric.buildActivity(TicketPagerActivity.class, intent).setup();
		pagers.add(controller);
		TicketPagerActivity pager = controller.get();
		// Loading is done once the message view exists and the progress dialog fragment is gone.
		waitFor(() -> pager.findViewById(R.id.ticket_message) != null && pager.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
		return pager;
	}

	/** Opens the ticket of the list's row, as a tap does. */
	private TicketPagerActivity open(TicketsActivity tickets, int position)
	{
		shadowOf(list(tickets)).performItemClick(position);
		return pager(tickets);
	}

	/** Queues the stored ticket's activation as this device made it offline, the given seconds ago; My Tickets sends it. */
	private void activatedAgo(int position, int seconds)
	{
		// The position indexes the stored ticket list, which need not match the row order on
		// screen.
		Ticket ticket = StoredData.getInstance(app).getTickets().get(position);
		Calendar time = Calendar.getInstance();
		// With seconds of 150 * 60 the activation is set two and a half hours before now.
		time.add(Calendar.SECOND, -seconds);
		ticket.setActivationDateTime(time);
		ticket.setEventType(Ticket.EVENT_TYPE_ACTIVATE);
		// The queue is replaced by this one ticket, dropping anything queued before.
		StoredData.setTicketsQueue(new ArrayList<>(Collections.singletonList(ticket)));
		StoredData.getInstance(app).commitTicketsQueue();
	}

	private static String text(Activity activity, int... ids)
	{
		StringBuilder text = new StringBuilder();
		// Each view's text ends with a newline; single-id callers trim it off.
		for (int id : ids)
			text.append(((TextView) activity.findViewById(id)).getText()).append('\n');
		return text.toString();
	}

	/** Taps the activate button and gives the dialog it shows. */
	private static AlertDialog tapActivate(TicketPagerActivity pager)
	{
		// The token image view is also the activate button.
		pager.findViewById(R.id.ticket_content).performClick();
		// Gives the latest alert dialog of the test, so a tap that shows none returns null only if
		// no alert was shown earlier.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Runs what the button posted to the main looper before the caller asserts.
		idle();
	}

	/** The live threads of the timers' executors. */
	private static long timerThreads()
	{
		// Counts threads with any ScheduledThreadPoolExecutor frame on their stack, idle or busy.
		return Thread.getAllStackTraces().values().stream()
			.filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
	}

	private static Bitmap shownToken(TicketPagerActivity pager)
	{
		// Assumes the shown drawable is a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) pager.findViewById(R.id.ticket_content)).getDrawable()).getBitmap();
	}

	@Test
	public void myTicketsListsTheBoughtTicketsAndSendsRecordedErrors() throws Exception
	{
		buy("OW-AD", LocalDate.now());
		// The error is recorded before My Tickets opens, so its sync can send it; the empty list
		// checked below shows it was sent.
		AppException error = new AppException();
		error.setErrorType(7);
		error.setErrorDetail(app.getString(R.string.exception_no_tokens));
		error.setErrorDateTime(Calendar.getInstance());
		RuntimeData.getInstance().getAppExceptions().add(error);

		TicketsActivity tickets = myTickets();
		assertEquals(1, list(tickets).getAdapter().getCount());
		// One line each for status, product with price, description, purchase date in the app's
		// format, and activations used out of the maximum.
		String ready = "Ready\nOne Way - Adult - $5.00\nOne ride between the stations bought, within 2 hours of activation.\nPurchased "
			+ AppConstants.DATE_FORMAT.format(Calendar.getInstance().getTime()) + "\n0/1 activation\n";
		assertEquals(ready, screenText(row(tickets, 0)));
		assertEquals(View.VISIBLE, row(tickets, 0).findViewById(R.id.ticket_image).getVisibility());
		assertTrue(RuntimeData.getInstance().getAppExceptions().isEmpty());
		TokensDbAdapter tokens = new TokensDbAdapter(app);
		tokens.open();
		// The sync's token service stored a token under today's token date.
		assertTrue(tokens.hasDate(Utilities.getTokenDate(Calendar.getInstance())));
		tokens.close();

		// Offline, the stored tickets show, and not the one bought since.
		buy("RT-AD", LocalDate.now());
		// Going offline after the second purchase keeps the sync from fetching it, so only the
		// stored ticket shows.
		goOffline();
		TicketsActivity offline = myTickets();
		assertEquals(1, list(offline).getAdapter().getCount());
		assertEquals(ready, screenText(row(offline, 0)));
	}

	@Test
	public void buyTicketsFromHomesPurchaseButton() throws Exception
	{
		// The nanoTime suffix gives each run an address no earlier run registered.
		new RegisterAccountService(app, new Handler(Looper.getMainLooper()), "buyer" + System.nanoTime() + "@example.com", "secret1", "Ana", "Ruiz").execute();
		waitFor(() -> StoredData.getInstance(app).getUserData().isLoggedIn());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.purchase_button).performClick();
		TicketPurchaseActivity purchase = next(home, TicketPurchaseActivity.class);
		WebView web = (WebView) purchase.findViewById(R.id.web_view);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The page is loaded with the device, the transit id and the logged-in user's auth token.
		assertEquals("https://localhost/ticketpurchase/?deviceid=" + Utilities.getDeviceId(app) + "&transitid=nctd&authtoken="
			+ StoredData.getInstance(app).getUserData().getAuthToken(), shadowOf(web).getLastLoadedUrl());

		// The test plays the page: it posts the checkout form and hands the app the link the reply goes on to.
		WebViewClient page = shadowOf(web).getWebViewClient();
		// An unpaid checkout; the reply's link makes the app show the decline alert.
		page.shouldOverrideUrlLoading(web, link(checkout("OW-AD", LocalDate.now())));
		assertEquals("Payment declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The paid reply loads the finished page and starts the token service for today's token.
		page.shouldOverrideUrlLoading(web, link(buy("OW-AD", LocalDate.now())));
		assertEquals("https://localhost/finished", shadowOf(web).getLastLoadedUrl());
		// peek leaves the intent queued so synced can run it below.
		Intent tokens = shadowOf(app).peekNextStartedService();
		assertEquals(GetTokensService.class.getName(), tokens.getComponent().getClassName());
		assertTrue(tokens.getBooleanExtra(GetTokensService.KEY_GET_TOKEN_OF_DAY, false));
		// The finished page's link closes the purchase screen and starts My Tickets.
		page.shouldOverrideUrlLoading(web, link(fetch("https://localhost/finished", null)));
		assertTrue(purchase.isFinishing());

		TicketsActivity tickets = synced(next(purchase, TicketsActivity.class));
		assertEquals(1, list(tickets).getAdapter().getCount());
		assertTrue(screenText(row(tickets, 0)).contains("One Way - Adult - $5.00"));
	}

	@Test
	public void aRefusedTokenShowsItsDialogWhoseLoginButtonOpensTheLogin() throws Exception
	{
		UserData user = new UserData();
		// A token the server refuses, for a user stored as logged in.
		user.setAuthToken("expired");
		user.setLoggedIn(true);
		storeUser(user);
		TicketsActivity tickets = openMyTickets();
		tickets.findViewById(R.id.purchase_tickets).performClick();
		TicketPurchaseActivity purchase = next(tickets, TicketPurchaseActivity.class);
		WebView web = (WebView) purchase.findViewById(R.id.web_view);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The page is loaded with an empty auth token once the app has logged the user out.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&authtoken="));
		assertFalse(StoredData.getInstance(app).getUserData().isLoggedIn());

		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.authtoken_invalid_title), shadowOf(refused).getTitle());
		// The positive button opens the login screen, which shows its LoginFragment.
		press(refused, AlertDialog.BUTTON_POSITIVE);
		LoginActivity login = next(purchase, LoginActivity.class);
		assertTrue(login.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).isAdded());
	}

	@Test
	public void thePageLogsInOnlyFromTheApiHostAndItsAlertsNeedATitleAndMessage() throws Exception
	{
		// A trip's purchase button hands on its stations.
		Intent trip = new Intent(app, TicketPurchaseActivity.class).putExtra("departingStation", "Encinitas").putExtra("arrivingStation", "Solana Beach");
		TicketPurchaseActivity purchase = Robolectric.buildActivity(TicketPurchaseActivity.class, trip).setup().get();
		WebView web = (WebView) purchase.findViewById(R.id.web_view);
		// The stations are appended after the empty auth token, with the space encoded as %20.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&authtoken=&station1=Encinitas&station2=Solana%20Beach"));

		WebViewClient page = shadowOf(web).getWebViewClient();
		// The callback's token and email log the user in, and the page is reloaded once.
		page.shouldOverrideUrlLoading(web, "mivivio://setauthtoken/token=abc123&emailaddress=ana@example.com");
		UserData user = StoredData.getInstance(app).getUserData();
		assertTrue(user.isLoggedIn());
		assertEquals("abc123", user.getAuthToken());
		assertEquals("ana@example.com", user.getEmail());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// Once the page has gone to another host, a later setauthtoken link leaves the stored
		// token as it was.
		page.shouldOverrideUrlLoading(web, "https://example.org/offer");
		page.shouldOverrideUrlLoading(web, "mivivio://setauthtoken/token=other");
		assertEquals("abc123", StoredData.getInstance(app).getUserData().getAuthToken());

		// An alert that gives only a title shows the generic error title instead.
		page.shouldOverrideUrlLoading(web, "mivivio://alert/title=Sold%20out");
		assertEquals(app.getString(R.string.generic_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A callback without parameters.
		page.shouldOverrideUrlLoading(web, "mivivio://ticketshome/");
		assertTrue(purchase.isFinishing());
	}

	@Test
	public void activateShowsTheDaysTokenAndTimerAndSendsTheEvent() throws Exception
	{
		buy("OW-AD", LocalDate.now());
		TicketPagerActivity pager = open(myTickets(), 0);
		assertEquals(app.getString(R.string.ticket_msg_inactive), text(pager, R.id.ticket_message).trim());

		AlertDialog confirm = tapActivate(pager);
		assertEquals(app.getString(R.string.activate_ticket_msg), shadowOf(confirm).getMessage());
		// Confirming queues an activate event and finishes this screen, which starts a new one.
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(pager.isFinishing());
		List<Ticket> queue = StoredData.getInstance(app).getTicketsQueue();
		assertEquals(1, queue.size());
		assertEquals(Ticket.EVENT_TYPE_ACTIVATE, queue.get(0).getEventType());
		assertTrue(RuntimeData.getInstance().getAppExceptions().isEmpty());

		// The timer counts down the two live hours, hours included.
		TicketPagerActivity active = pager(pager);
		// The pattern needs 1:59:ss as a line of its own in the ticket box, so the hour is shown.
		waitFor(() -> screenText(active.findViewById(R.id.ticket_box)).matches("(?s).*\n1:59:[0-9]{2}\n.*"));
		assertEquals(app.getString(R.string.ticket_msg_active), text(active, R.id.ticket_message).trim());
		// Leaving and coming back to the screen leaves no timer threads behind.
		long timers = timerThreads();
		for (int i = 0; i < 3; i++)
			pagers.get(pagers.size() - 1).pause().resume();
		waitFor(() -> timerThreads() <= timers);
		TokensDbAdapter tokens = new TokensDbAdapter(app);
		tokens.open();
		// The shown image must equal today's token in the database.
		assertTrue(shownToken(active).sameAs(tokens.getTokenByDate(Utilities.getTokenDate(Calendar.getInstance()))));
		tokens.close();

		runStartedServices();
		// Running the services sends the queued activation, which empties the queue.
		waitFor(() -> StoredData.getInstance(app).getTicketsQueueSize() == 0);
		assertTrue(screenText(row(myTickets(), 0)).startsWith("Active\n"));
	}

	@Test
	public void withoutTodaysTokenTheDefaultShowsAnErrorIsRecordedAndAClockMovedBackIsFlagged() throws Exception
	{
		buy("OW-AD", LocalDate.now());
		TicketsActivity tickets = openMyTickets();
		// Skipping the token service leaves no token for today, so activating falls back to the
		// default image.
		runStartedServices(GetTokensService.class);
		waitFor(() -> list(tickets).getAdapter().getCount() == 1);
		TicketPagerActivity pager = open(tickets, 0);
		press(tapActivate(pager), AlertDialog.BUTTON_POSITIVE);
		List<AppException> errors = RuntimeData.getInstance().getAppExceptions();
		assertEquals(1, errors.size());
		// The same error type as the one set in the first test.
		assertEquals(7, errors.get(0).getErrorType());

		// The token was last shown at a later time than the clock tells now.
		app.getSharedPreferences("MiviVio", 0).edit().putLong("lastTokenAccessMillis", Calendar.getInstance().getTimeInMillis() + 3600000).commit();
		TicketPagerActivity active = pager(pager);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(app.getString(R.string.date_changed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(shownToken(active).sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.token_default)));
		List<Ticket> queue = StoredData.getInstance(app).getTicketsQueue();
		// The activation queued first, then the flag-time event the new screen added.
		assertEquals(2, queue.size());
		assertEquals(Ticket.EVENT_TYPE_FLAG_TIME, queue.get(1).getEventType());

		// The token service is still skipped while the queue is sent.
		runStartedServices(GetTokensService.class);
		waitFor(() -> StoredData.getInstance(app).getTicketsQueueSize() == 0);
	}

	@Test
	public void activationWaitsForTheValidWindowAndTheResetTime() throws Exception
	{
		// A one-way ticket for tomorrow, then a senior round trip for today.
		buy("OW-AD", LocalDate.now().plusDays(1));
		buy("RT-SR", LocalDate.now());
		// A first sync stores both tickets so activatedAgo can find them.
		myTickets();
		// Stored position 1 is activated 150 minutes ago.
		activatedAgo(1, 150 * 60);
		TicketsActivity tickets = myTickets();
		// The activated round trip shows in the first row.
		assertTrue(screenText(row(tickets, 0)).contains("Round Trip - Senior - $5.00\n"));

		AlertDialog wait = tapActivate(open(tickets, 0));
		assertEquals(app.getString(R.string.activate_reset_title), shadowOf(wait).getTitle());
		// The wait message is built from two strings around the remaining time; 150 minutes after
		// activation it reads 30 minutes.
		assertEquals(app.getString(R.string.activate_reset_msg_one) + "30 minutes" + app.getString(R.string.activate_reset_msg_two), shadowOf(wait).getMessage());

		// The second row, the ticket for tomorrow, is not yet in its travel window.
		AlertDialog notYet = tapActivate(open(tickets, 1));
		assertEquals(app.getString(R.string.activate_time_title), shadowOf(notYet).getTitle());
	}

	@Test
	public void anEventQueuedWhileTheQueueIsSentStaysQueued() throws Exception
	{
		buy("OW-AD", LocalDate.now());
		myTickets();
		activatedAgo(0, 60);
		Ticket flagged = StoredData.getInstance(app).getTickets().get(0);
		// A ticket with the flag-time event, to be added while the queue is being sent.
		flagged.setEventType(Ticket.EVENT_TYPE_FLAG_TIME);
		String events = "/v2/ticketevents/sendgroupjson";
		// A one-element array, because a lambda can capture only effectively final locals and
		// send[0] is assigned after the lambda is made.
		StandInServer.Route[] send = new StandInServer.Route[1];
		// send[0] holds what route returns; the lambda hands each request to it after queuing the
		// event, and finally registers it again for the path.
		send[0] = StandInServer.route(events, request -> {
			// Adds the flagged ticket to the stored queue and commits it in the middle of the
			// send.
			List<Ticket> queue = StoredData.getInstance(app).getTicketsQueue();
			queue.add(flagged);
			StoredData.setTicketsQueue(queue);
			StoredData.getInstance(app).commitTicketsQueue();
			return send[0].handle(request);
		});
		try
		{
			Robolectric.buildIntentService(TicketSyncService.class, new Intent(app, TicketSyncService.class)).create().startCommand(0, 1);
			// Waits until the activation has left the queue, that is, until the send has finished.
			waitFor(() -> StoredData.getInstance(app).getTicketsQueue().stream().noneMatch(t -> Ticket.EVENT_TYPE_ACTIVATE.equals(t.getEventType())));
		}
		finally
		{
			StandInServer.route(events, send[0]);
		}
		List<Ticket> queue = StoredData.getInstance(app).getTicketsQueue();
		// Only the event added during the send is left: the sync removes what it sent, not
		// everything queued.
		assertEquals(1, queue.size());
		assertEquals(Ticket.EVENT_TYPE_FLAG_TIME, queue.get(0).getEventType());
	}

	@Test
	public void aTicketWithoutActivationLimitOrExpiryCanBeActivatedAgain() throws Exception
	{
		buy("OW-AD", LocalDate.now());
		myTickets();
		Ticket ticket = StoredData.getInstance(app).getTickets().get(0);
		// Zero as the maximum, one activation used and no expiry are stored back over the synced
		// ticket.
		ticket.setActivationCountMax(0);
		ticket.setActivationCount(1);
		ticket.setExpirationDateTime(null);
		StoredData.setTickets(new ArrayList<>(Collections.singletonList(ticket)));
		StoredData.getInstance(app).commitTickets();
		// Offline, the next sync keeps these edited values rather than fetching the server's.
		goOffline();
		AlertDialog confirm = tapActivate(open(myTickets(), 0));
		assertEquals(app.getString(R.string.activate_ticket_msg), shadowOf(confirm).getMessage());
	}

	@Test
	public void anActiveTicketEndsWithItsLiveTimeAndThenMovesToHistory() throws Exception
	{
		buy("OW-AD", LocalDate.now());
		myTickets();
		// Activated five seconds before its two live hours are over.
		activatedAgo(0, 120 * 60 - 5);
		TicketsActivity tickets = myTickets();
		TicketPagerActivity active = open(tickets, 0);
		assertEquals(app.getString(R.string.ticket_msg_active), text(active, R.id.ticket_message).trim());
		// The screen finishes itself when the live time ends.
		waitFor(active::isFinishing);
		// Ends the screens now so their timers stop; the later @After call finds the list empty.
		closePagers();
		assertEquals(Ticket.INACTIVE, StoredData.getInstance(app).getTickets().get(0).getType());

		// Its one ride is used: it has expired and can no longer be activated.
		TicketPagerActivity ended = open(tickets, 0);
		assertEquals(app.getString(R.string.ticket_msg_cannot_activate), text(ended, R.id.ticket_message).trim());
		// Null because the tap shows no dialog and none was shown earlier in this test.
		assertNull(tapActivate(ended));

		TicketsActivity later = myTickets();
		// After a new sync the used ticket has left the list and moved to history.
		assertEquals(0, list(later).getAdapter().getCount());
		assertEquals(View.VISIBLE, later.findViewById(R.id.no_tickets).getVisibility());
		assertEquals(1, StoredData.getInstance(app).getTicketHistory().size());
	}

	@Test
	public void barcodePageShowsTheTicketsPdf417Symbol() throws Exception
	{
		buy("OW-AD", LocalDate.now());
		TicketPagerActivity pager = open(myTickets(), 0);
		Bitmap barcode = ((BitmapDrawable) ((ImageView) pager.findViewById(R.id.barcode)).getDrawable()).getBitmap();
		// The symbol is wider than it is tall.
		assertTrue(barcode.getWidth() > barcode.getHeight());
		boolean black = false, white = false;
		for (int x = 0; x < barcode.getWidth(); x++)
			for (int y = 0; y < barcode.getHeight(); y++)
			{
				int pixel = barcode.getPixel(x, y);
				black |= pixel == Color.BLACK;
				white |= pixel == Color.WHITE;
				// Every pixel must be pure black or pure white, and both colours must occur.
				assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
			}
		assertTrue(black && white);
	}

	@Test
	public void informationPageShowsTheTicketAndSendsAServiceRequest() throws Exception
	{
		buy("RT-AD", LocalDate.now());
		TicketPagerActivity pager = open(myTickets(), 0);
		// The ticket that opening the screen made current.
		Ticket ticket = RuntimeData.getInstance().getCurrentTicket();
		String today = AppConstants.DATE_FORMAT.format(Calendar.getInstance().getTime());
		// Seven views in order; the ticket id is the group id with -01, and the card shows the
		// mask and the last four digits of the card posted at checkout.
		assertEquals("Ana Ruiz\nRound Trip - Adult - $10.00\n" + ticket.getTicketGroupId() + "-01\n" + ticket.getInvoiceId() + "\n"
			+ app.getString(R.string.credit_card_mask) + "1111\nPurchased\n" + today + "\n",
			text(pager, R.id.name, R.id.details, R.id.ticket_id, R.id.invoice, R.id.credit_card, R.id.status, R.id.valid));
		assertTrue(text(pager, R.id.sold_on).startsWith(today + " - "));

		// The first pass is online and expects the sent message; the goOffline at the end of it
		// makes the second pass expect the failed one.
		for (String result : new String[] { app.getString(R.string.request_sent), app.getString(R.string.request_failed) })
		{
			pager.findViewById(R.id.request_service).performClick();
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.comment_edit)).setText("I'm 100% sure I was charged twice.");
			dialog.findViewById(R.id.send).performClick();
			// Waits for the toast because the request finishes after the click.
			waitFor(() -> result.equals(ShadowToast.getTextOfLatestToast()));
			// Offline, the next request fails.
			goOffline();
		}
	}
}
