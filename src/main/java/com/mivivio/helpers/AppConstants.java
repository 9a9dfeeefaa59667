/*
 * Gathers constants shared across the app: integer status codes, time units, string keys and
 * values, URL prefixes, location-update thresholds and three date/time formatters. Only the
 * formatters are objects; they are built once, when the class is first loaded, from the device's
 * default locale at that moment.
 */
package com.mivivio.helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppConstants {
	public final static boolean IS_DEBUG = false;

	/**
	 * Status codes numbered 0 to 3 in declaration order, with success as 0.
	 */
	public final static int THREAD_SUCCESS      = 0;
	public final static int THREAD_ERROR        = 1;
	public final static int THREAD_BASE_ERROR   = 2;
	public final static int THREAD_HIDE_ERRORS  = 3;

	public final static int THOUSAND_MS = 1000;	// milliseconds per second
	/**
	 * Seconds per minute; multiplied by THOUSAND_MS it gives 60 * 1000 = 60000 milliseconds per
	 * minute.
	 */
	public final static int SIXTY_SECONDS = 60;

	public final static String USERNAME  = "username";
	public final static String DEVICE_ID = "deviceId";
	public final static String SESSION_ID = "sessionId";
    public final static String DEVICE_TYPE = "android";
	public final static String ID  = "id";
	public final static String MAP_FILENAME = "mapFilename";
	public final static String IP_ADDRESS = "ipAddress";

	public final static String FIRST_RUN = "firstRun";
	/**
	 * Both prefixes end with the "://" separator, so a startsWith check on either matches only the
	 * full scheme.
	 */
	public final static String PREFIX_HTTP = "http://";
	public final static String PREFIX_HTTPS = "https://";
    public final static String BLANK_PAGE = "about:blank";
	/**
	 * Name of the SharedPreferences file; MySchedules opens it in private mode to read and write
	 * saved schedules.
	 */
	public final static String SHARED_PREFS_NAME = "MiviVio";

    public final static String MAP_URL = "mapUrl";
	public final static String WEBVIEW_URL = "webviewUrl";
	public final static String HTML_STRING = "htmlString";
	/**
	 * The stored string is "mapTitle", so code reading or writing this value must use the
	 * constant, not the text of its name.
	 */
	public final static String PAGE_TITLE = "mapTitle";

	public final static String ERROR_MESSAGE = "errorMessage";
	public final static String IS_LOCAL = "isLocal";
	public final static String ENABLE_SPLIT_FLAP = "enableSplitFlap";
	public final static String TRANSFER_STATIONS = "transferStations";
	public final static String GO_SCHEDULES = "goSchedules";
	public final static String MY_SCHEDULE_POSITION = "mySchedulePosition";
	public final static String TICKET_POSITION = "ticketPosition";
	public final	static String TICKET_ACTIVE	= "ticketActive";
	public final static String MODE_LOGIN = "modeLogin";

	public final static String KEY_LOCAL_STATIONS_HASH = "localStationsHash";
	public final static String IMAGES_DIRECTORY = "/images";
	public final static String CROSS_CARRIER = "crossCarrier";
	public final static String DEPARTING_CARRIER = "departingCarrier";
	public final static String ARRIVING_CARRIER = "arrivingCarrier";
	public final static String DEPARTING_STATION = "departingStation";
	public final static String ARRIVING_STATION = "arrivingStation";
	public final static String SCHEDULE_TIME = "scheduleTime";

	public final static float LOC_MIN_DISTANCE = 10;   // minimum distance between location updates, in meters
	/**
	 * A compile-time constant: 1000 * 20 = 20000 milliseconds.
	 */
	public final static long LOC_MIN_TIME = AppConstants.THOUSAND_MS * 20; // 20 seconds

	public final static String TYPE_APP = "app";
	public final static String TYPE_ANDROID = "+Android+";
	public final static String ALERT_DIALOG      = "alertDialog";
	public final static String PROGRESS_DIALOG   = "progressDialog";

	public final static String HTTP_ERROR   = "httpError";
	public final static String RESULT_ERROR = "error";

	public final static String SHOW_ADVISORY	= "showAdvisory";
	/**
	 * In this pattern hh is the 12-hour clock, 01 to 12, and a is the AM/PM marker, so 16:05
	 * prints its time part as 04:05PM in an English locale; the marker text follows the locale.
	 */
	public static SimpleDateFormat FULL_DATE_TIME_FORMAT	= new SimpleDateFormat("MM/dd/yy - hh:mma", getLocale());// e.g. 03/16/11 - 04:00PM
	/**
	 * Two-digit year: yy keeps only the last two digits when formatting.
	 */
	public static SimpleDateFormat DATE_FORMAT	= new SimpleDateFormat("MM/dd/yy", getLocale());
	public static SimpleDateFormat TIME_FORMAT	= new SimpleDateFormat("hh:mma", getLocale());

	/**
	 * Reads the default locale anew on each call, unlike the formatters above, which captured it
	 * once at class load.
	 */
	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public final static String ACTIVATION_PAGE = "activationPage";

	public final static String ARRIVING = "arriving";
	public final static String LAST_DEPART_CARRIER = "lastDepartCarrier";
	public final static String LAST_ARRIVE_CARRIER = "lastArriveCarrier";
	public final static String LAST_DEPART_STATION = "lastDepartStation";
	public final static String LAST_ARRIVE_STATION = "lastArriveStation";
	public final static String LAST_TOKEN_ACCESS_MILLIS = "lastTokenAccessMillis";
}
