/*
 * Drives the trip-chat screens end to end with Robolectric: each test searches a trip with the
 * schedule helpers, opens the chat picker from the trip's details, picks a chat and checks its
 * conversation, posting and nickname handling against the local server. The helpers run in a fixed
 * order: trip() fills the search form, chats() runs the search and opens the picker, open() picks
 * one chat, and row(), text() and post() then read and write that conversation. A fresh device id
 * is stored before every test, and one test feeds the conversation XML parser directly.
 */
package com.mivivio.nctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.AppTestCase;
import com.mivivio.android.SettingsActivity;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.ChatStatusParser;
import com.mivivio.xml.data.ChatStatus;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chat from a trip's details against the stand-in server. On a Wednesday the first trip from
 * Carlsbad Poinsettia to Old Town after 11 AM takes trains 641 and 643 of the COASTER line; the
 * line's chat holds the comments of stubs/server/data/chat.json.
 */
public class ChatTest extends AppTestCase
{
	/**
	 * TemporalAdjusters.next always moves forward, so on a Wednesday this gives the Wednesday a
	 * week later, never today.
	 */
	private static final LocalDate WEDNESDAY = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));
	/**
	 * Offered chat titles are compared with these strings exactly, so they must match the server's
	 * train titles letter for letter.
	 */
	private static final String TRAIN_641 = "Train 641 Oceanside Transit Center to Solana Beach";
	private static final String TRAIN_643 = "Train 643 Oceanside Transit Center to Santa Fe Depot";

	/**
	 * The app's own preferences file; tests seed or read "deviceId" and "username" in it.
	 */
	private SharedPreferences prefs;

	@Before
	public void newPhone()
	{
		// The server keeps each device's nickname for the whole run: every test is a new phone.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MiviVio", 0);
		// commit() writes before returning, so the id is stored before any activity of the test
		// starts.
		prefs.edit().putString("deviceId", UUID.randomUUID().toString()).commit();
	}

	/** Search Schedules for the trip. */
	private static SchedulesActivity trip()
	{
		// Reuses the public search helper of the schedule tests: from "poinsettia" to "old town"
		// on the chosen Wednesday at 11, each typed name having to match exactly one station.
		return SchedulesTest.search(Robolectric.buildActivity(HomeActivity.class).setup().get(), "poinsettia", "old town", WEDNESDAY, 11);
	}

	/** Get Schedule, the trip's details and their chat button: the chats offered. */
	private static ViewGroup chats(SchedulesActivity activity)
	{
		// The search helper only fills the form; this click runs the search.
		activity.findViewById(R.id.get_schedule).performClick();
		idle();
		ListView trips = activity.findViewById(R.id.schedules_list);
		// Rows arrive asynchronously, so the first row is clicked only once the adapter holds at
		// least one.
		waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() > 0);
		// Row 0 is the earliest trip found; clicking it opens its details, where the chat button
		// lives.
		trips.performItemClick(trips.getAdapter().getView(0, null, trips), 0, trips.getItemIdAtPosition(0));
		idle();
		activity.findViewById(R.id.chat_button).performClick();
		// The picker is a dialog fragment tagged "chatDialog"; the wait ends when it is attached,
		// and its dialog's layout holds one view per offered chat.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("chatDialog") != null);
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("chatDialog")).getDialog().findViewById(R.id.layout);
	}

	/** Picks the chat of that title and waits for its conversation. */
	private static ListView open(SchedulesActivity activity, ViewGroup chats, String title)
	{
		// Every child is cast to TextView, and each one whose text matches is clicked; there is no
		// break, so duplicate titles would each be clicked.
		for (int i = 0; i < chats.getChildCount(); i++)
			if (((TextView) chats.getChildAt(i)).getText().toString().equals(title))
				chats.getChildAt(i).performClick();
		// The header is read only after answered, as the picked conversation loads from the
		// server.
		answered(activity);
		// Confirms that the picked chat opened, not just some conversation.
		assertEquals(title, ((TextView) activity.findViewById(R.id.chat_header)).getText().toString());
		return activity.findViewById(R.id.conversation);
	}

	private static View row(ListView conversation, int position)
	{
		// The row view is built fresh from the adapter with no recycled view, so it shows the
		// adapter's current data rather than what is on screen.
		return conversation.getAdapter().getView(position, null, conversation);
	}

	private static String text(ListView conversation)
	{
		// Each row's screen text already ends in a newline and another is added here, so in the
		// expected strings every row ends with a blank line.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < conversation.getAdapter().getCount(); i++)
			text.append(screenText(row(conversation, i))).append('\n');
		return text.toString();
	}

	/** Writes in the comment dialog that the button opens and posts it. */
	private static Dialog post(View button, String comment)
	{
		button.performClick();
		idle();
		// The comment dialog is taken as whichever dialog opened last, so no other dialog may open
		// between the click and this lookup.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.comment_edit)).setText(comment);
		dialog.findViewById(R.id.post_comment).performClick();
		// Returned so a caller can check whether the dialog stayed open after posting.
		return dialog;
	}

	/** A call that another rider's phone makes, straight to the server. */
	private static void otherPhone(String call) throws Exception
	{
		// Opening and closing the stream sends the GET and discards the body; a failed request
		// throws and fails the test.
		new URL("https://localhost/MiviVioWS/REST/" + call).openStream().close();
	}

	@Test
	public void theChatButtonOffersTheLineChatAndEachTrainsChatAndOpensThePickedOne()
	{
		SchedulesActivity activity = trip();
		ViewGroup chats = chats(activity);
		// The line's chat, then each train's, in no set order.
		List<String> offered = Arrays.asList(screenText(chats).split("\n"));
		assertEquals("COASTER Chat", offered.get(0));
		// Comparing as sets accepts the train chats in any order after the first entry.
		assertEquals(Set.of(TRAIN_641, TRAIN_643), Set.copyOf(offered.subList(1, offered.size())));

		ListView conversation = open(activity, chats, TRAIN_641);
		// Picking a chat replaces the main content with a chat fragment in the same activity.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof ChatFragment);
		// This train's chat starts with no comments.
		assertEquals(0, conversation.getAdapter().getCount());
	}

	@Test
	public void aChatShowsEachCommentWithItsRepliesUnderItAndRefreshFetchesAgain() throws Exception
	{
		SchedulesActivity activity = trip();
		ListView conversation = open(activity, chats(activity), "COASTER Chat");
		String seeds = "BikeRider\n5 hours ago\nThe bike car was full on the 635 this morning.\n\n"
			+ "SurfCommuter\n4 hours ago\nTry the front car, it has racks too.\n\n"
			+ "SurfCommuter\n3 days ago\nWhich end of the train is the quiet car?\n\n"
			+ "DelMarDaily\n2 days ago\nThe car farthest north, whichever way you go.\n\n";
		// Rows follow thread order, each thread's first comment followed by its reply, and threads
		// are not sorted by age, as the later "3 days ago" thread shows.
		assertEquals(seeds, text(conversation));
		// Only a comment that starts a thread takes replies.
		assertEquals(View.VISIBLE, row(conversation, 0).findViewById(R.id.add_comment).getVisibility());
		assertEquals(View.GONE, row(conversation, 1).findViewById(R.id.add_comment).getVisibility());

		// Another rider answers the quiet car question from their phone; refresh spins until it shows.
		otherPhone("RegisterDeviceUserNameREST/Android+phone2+QuietRider");
		// "%7C" is an encoded '|', and the space in the text is encoded twice as "%2520", yet it
		// shows in the chat below as a plain space.
		otherPhone("PostToConversationREST/Android+phone2+NCTD%7CCOASTER+1+Thanks%2520all");
		activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_refresh, 0);
		MenuItem refresh = activity.getToolbar().getMenu().findItem(R.id.menu_refresh);
		// While the refresh runs, the menu item carries an action view (the spinner); it returns
		// to null when the fetch ends, which is what the wait watches.
		assertNotNull(refresh.getActionView());
		waitFor(() -> refresh.getActionView() == null);
		// The new reply lands after the last row, under the thread it answers, stamped "Just now".
		assertEquals(seeds + "QuietRider\nJust now\nThanks all\n\n", text(conversation));
	}

	@Test
	public void postingSendsARiderWithoutANicknameToSettingsThenPostsACommentAndAReply()
	{
		SchedulesActivity activity = trip();
		open(activity, chats(activity), TRAIN_643);
		activity.findViewById(R.id.post_comment).performClick();
		idle();
		// The nickname prompt is a support-library AlertDialog, unlike the framework dialog read
		// later in this test.
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.nickname_dlg_msg), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// The negative button is the one that leads to the nickname field used next.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// A random suffix keeps the nickname unused, since the server remembers every nickname for
		// the whole run.
		String name = "Rider " + UUID.randomUUID().toString().substring(0, 8);
		TextView nickname = activity.findViewById(R.id.nickname);
		nickname.performClick();
		idle();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.text_edit)).setText(name);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The field changes only once the nickname is accepted, so waiting on its text also waits
		// for the server.
		waitFor(() -> nickname.getText().toString().equals(name));
		assertEquals(name, prefs.getString("username", ""));
		// Back leaves the nickname screen and returns to the chat, which loads again.
		activity.onBackPressed();
		answered(activity);

		// The text goes as the app writes it, with its "?" and "." turned and back.
		ListView conversation = activity.findViewById(R.id.conversation);
		// The new comment starts a thread, so it becomes row 0 and carries the reply button used
		// next.
		post(activity.findViewById(R.id.post_comment), "Is the 643 on time? It was late Monday.");
		waitFor(() -> conversation.getAdapter().getCount() == 1);
		post(row(conversation, 0).findViewById(R.id.add_comment), "Yes. Right on time!");
		waitFor(() -> conversation.getAdapter().getCount() == 2);
		// The reply sits directly under its comment, and both carry the new nickname.
		assertEquals(name + "\nJust now\nIs the 643 on time? It was late Monday.\n\n" + name + "\nJust now\nYes. Right on time!\n\n",
			text(conversation));
	}

	@Test
	public void aCommentFromANicknameTheServerDoesNotKnowIsRefusedAndStaysInItsDialog()
	{
		// Stored before the trip opens, so the app already has a nickname and posts without asking
		// for one.
		prefs.edit().putString("username", "Unregistered").commit();
		SchedulesActivity activity = trip();
		ListView conversation = open(activity, chats(activity), TRAIN_641);
		Dialog dialog = post(activity.findViewById(R.id.post_comment), "Hello");
		answered(activity);
		// A refused comment leaves its dialog open and adds no row.
		assertTrue(dialog.isShowing());
		assertEquals(0, conversation.getAdapter().getCount());
	}

	@Test
	public void openingSettingsDropsAStoredNicknameTheServerDoesNotKnow()
	{
		// A name that the server never registered.
		prefs.edit().putString("username", "Forgotten").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getToolbar().getMenu().performIdentifierAction(R.id.menu_settings, 0);
		TextView nickname = next(home, SettingsActivity.class).findViewById(R.id.nickname);
		// Settings checks the stored name when it opens; the field ends empty once that check
		// comes back.
		waitFor(() -> nickname.getText().length() == 0);
		// With null as the default, reading "" shows the name was replaced by an empty string
		// rather than removed.
		assertEquals("", prefs.getString("username", null));
	}

	@Test
	public void aChatPickerRestoredInANewProcessCloses() throws Exception
	{
		SchedulesActivity activity = trip();
		chats(activity);
		Bundle state = new Bundle();
		// Saves the state as the system would before killing the process, with the picker still
		// showing.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		// A new process has none of the picker's inputs.
		Field branches = ChatSelectDialogFragment.class.getDeclaredField("branches");
		branches.setAccessible(true);
		// set(null, …) works only because the field is static; the first null is the absent
		// instance.
		branches.set(null, null);
		// Rebuilds the same screen from the old intent and the saved state, so the fragment
		// manager tries to restore the picker.
		SchedulesActivity restored = Robolectric.buildActivity(SchedulesActivity.class, activity.getIntent()).setup(state).get();
		idle();
		// Without its inputs the picker closes itself rather than showing.
		assertNull(restored.getSupportFragmentManager().findFragmentByTag("chatDialog"));
	}

	@Test
	public void theChatStatusKeepsEachItemWithItsOwnChildren()
	{
		ChatStatusParser parser = new ChatStatusParser();
		// The first item has two children, the second an empty Children element, the third no
		// Children element at all.
		Utilities.parseXml("<ArrayOfConversationItem>" + item("COASTER", item("641", null) + item("643", null)) + item("SPRINTER", "")
			+ item("BREEZE", null) + "</ArrayOfConversationItem>", parser);
		// Both childless forms must give "()", and children must stay under their own item instead
		// of being flattened into the top list.
		assertEquals("COASTER(641() 643()) SPRINTER() BREEZE()", tree(parser.getChatStatus()));
	}

	/** A conversation item with its children, or with no Children element for null. */
	private static String item(String title, String children)
	{
		// A null leaves Children out entirely, while an empty string gives an empty Children
		// element.
		return "<DevilCode.ConversationItem><Title>" + title + "</Title>" + (children == null ? "" : "<Children>" + children + "</Children>")
			+ "</DevilCode.ConversationItem>";
	}

	private static String tree(List<ChatStatus> items)
	{
		StringBuilder text = new StringBuilder();
		// Recurses into each child list, so a parent A with childless children B and C yields
		// "A(B() C())"; getChildren must give a list, even an empty one, for items without
		// children, since a null would throw here.
		for (ChatStatus item : items)
			text.append(' ').append(item.getTitle()).append('(').append(tree(item.getChildren())).append(')');
		// Every item is prefixed with a space, so trim removes only the leading one; an empty list
		// gives "".
		return text.toString().trim();
	}
}
