package com.mivivio.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The StoredData class keeps the signed-in user and the ticket lists between app sessions, as
 * Gson JSON strings in the "MiviVio" shared preferences, following the MySchedules pattern: the
 * static setters replace the value held in memory and the matching commit method saves it.
 * Getters read the saved JSON again on every call, so each returns a fresh object that is never
 * null. The methods are called from worker and UI threads, so they share one lock.
 */
public class StoredData {
	private final static String USER_DATA = "userData";
	private final static String TICKETS = "tickets";
	private final static String TICKET_HISTORY = "ticketHistory";
	private final static String TICKETS_QUEUE = "ticketsQueue";

	private final static Object LOCK = new Object();
	private final static Type TICKET_LIST_TYPE = new TypeToken<ArrayList<Ticket>>() {}.getType();

	private static Gson gson;
	private static Context context;
	private static StoredData instance;
	private static UserData userData;
	private static List<Ticket> tickets;
	private static List<Ticket> ticketHistory;
	private static List<Ticket> ticketsQueue;

	public static StoredData getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new StoredData();
				gson = new Gson();
			}
			// The application context outlives the screens that pass theirs in.
			Context appContext = context.getApplicationContext();
			StoredData.context = appContext != null ? appContext : context;
			return instance;
		}
	}

	private SharedPreferences getSettings() {
		return context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void save(String key, Object value) {
		getSettings().edit().putString(key, gson.toJson(value)).commit();
	}

	private List<Ticket> loadTickets(String key) {
		List<Ticket> list = null;
		String json = getSettings().getString(key, "");
		if (json.length() > 0) {
			list = gson.fromJson(json, TICKET_LIST_TYPE);
		}
		return list != null ? list : new ArrayList<Ticket>();
	}

	// User data
	public UserData getUserData() {
		synchronized (LOCK) {
			UserData user = null;
			String json = getSettings().getString(USER_DATA, "");
			if (json.length() > 0) {
				user = gson.fromJson(json, UserData.class);
			}
			// Nothing saved means logged out.
			return user != null ? user : new UserData();
		}
	}

	public static void setUserData(UserData user) {
		synchronized (LOCK) {
			userData = user;
		}
	}

	public void commitUserData() {
		synchronized (LOCK) {
			save(USER_DATA, userData != null ? userData : new UserData());
		}
	}

	// Tickets
	public List<Ticket> getTickets() {
		synchronized (LOCK) {
			return loadTickets(TICKETS);
		}
	}

	public static void setTickets(List<Ticket> ticketList) {
		synchronized (LOCK) {
			tickets = ticketList;
		}
	}

	public void commitTickets() {
		synchronized (LOCK) {
			save(TICKETS, tickets != null ? tickets : new ArrayList<Ticket>());
		}
	}

	// Ticket history
	public List<Ticket> getTicketHistory() {
		synchronized (LOCK) {
			return loadTickets(TICKET_HISTORY);
		}
	}

	public static void setTicketHistory(List<Ticket> ticketList) {
		synchronized (LOCK) {
			ticketHistory = ticketList;
		}
	}

	public void commitTicketHistory() {
		synchronized (LOCK) {
			save(TICKET_HISTORY, ticketHistory != null ? ticketHistory : new ArrayList<Ticket>());
		}
	}

	// Queue of ticket events waiting to be sent to the server
	public List<Ticket> getTicketsQueue() {
		synchronized (LOCK) {
			return loadTickets(TICKETS_QUEUE);
		}
	}

	public static void setTicketsQueue(List<Ticket> ticketList) {
		synchronized (LOCK) {
			ticketsQueue = ticketList;
		}
	}

	public void commitTicketsQueue() {
		synchronized (LOCK) {
			save(TICKETS_QUEUE, ticketsQueue != null ? ticketsQueue : new ArrayList<Ticket>());
		}
	}

	/**
	 * Drops the given number of events, those sent, from the head of the saved queue and the one
	 * held in memory, so a later commit cannot bring them back; events queued since stay.
	 */
	public void removeTicketsQueue(int count) {
		synchronized (LOCK) {
			List<Ticket> queue = loadTickets(TICKETS_QUEUE);
			ticketsQueue = new ArrayList<Ticket>(queue.subList(count, queue.size()));
			save(TICKETS_QUEUE, ticketsQueue);
		}
	}

	public int getTicketsQueueSize() {
		return getTicketsQueue().size();
	}
}
