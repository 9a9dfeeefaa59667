/*
 * Collects the static helpers the app shares: network checks, server hosts and URLs read from
 * string resources, request headers, per-install identifiers cached in the "MiviVio" shared
 * preferences file, date and string formatting, SAX parsing of XML text, and screen-size and
 * density conversions. The identifier getters read their preference key first. They compute and
 * commit a value only when the stored one is missing or blank, so later calls get the stored value
 * back. Apart from those preferences and the static constants, the methods keep no state of their
 * own.
 */
package com.mivivio.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.mivivio.R;
import com.mivivio.models.UserData;
import com.mivivio.xml.XmlParser;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmlpull.v1.sax2.Driver;

public final class Utilities {

	 /**
	  * Shared formatter for a two-digit year, month and day, a literal T, then hours, minutes and
	  * seconds, in the locale that AppConstants supplies.
	  */
	 public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yy-MM-dd'T'HH:mm:ss", AppConstants.getLocale());
	/**
	 * getDeviceId treats an ANDROID_ID equal to this value the same as a missing one and moves on
	 * to the next source.
	 */
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
	public static final String ENCODE_CHARSET = "UTF-8";
	public static final String TAG = Utilities.class.getSimpleName();
	/**
	 * Pattern used by getTokenDate: a four-digit year, then a two-digit month and a two-digit day,
	 * joined by dashes.
	 */
	public static final String DATE_TOKEN_FORMAT = "yyyy-MM-dd";

   /**
    * Private so the class is used only through its static members.
    */
   private Utilities(){

   }

   /**
    * A network that is still connecting counts as online; with no active network,
    * getActiveNetworkInfo returns null and the result is false.
    */
   public static boolean isOnline(Context context){
   	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
   	NetworkInfo netInfo = cm.getActiveNetworkInfo();
   	return netInfo != null && netInfo.isConnectedOrConnecting();
   }

   public static String getApiHost(final Context context) {
		return context.getResources().getString(R.string.api_host);
	}

	public static String getApiUrl(final Context context) {
		// Joins the scheme, the api_host resource and the slash resource, so the result ends with
		// that separator and callers can append paths to it directly.
		StringBuilder apiUrlBuilder = new StringBuilder("https://").append(getApiHost(context)).append(context.getString(R.string.slash));
		return apiUrlBuilder.toString();
	}

	public static String getSecureHost(final Context context) {
		return context.getResources().getString(R.string.secure_host);
	}

	public static String getSecureUrl(final Context context) {
		StringBuilder secureUrlBuilder = new StringBuilder("https://").append(getSecureHost(context)).append(context.getString(R.string.slash));
		return secureUrlBuilder.toString();
	}

	public static String getWsHost(final Context context) {
		return context.getResources().getString(R.string.ws_host);
	}

	public static String getTransitId(final Context context) {
		return context.getResources().getString(R.string.transit_id);
	}

	/**
	 * Builds the Basic authorization and transit id headers for API requests.
	 */
	public static Map<String, String> getHeaders(final Context context) {
		String authorization = context.getResources().getString(R.string.api_username) + ":"
				+ context.getResources().getString(R.string.api_password);
		// The credential is the two resources joined by a colon, turned into bytes with the
		// platform default charset, Base64-encoded and prefixed with the Basic scheme name.
		String encodedAuthorization = "Basic " + new String(Base64.encode(authorization.getBytes(), Base64.DEFAULT));
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", encodedAuthorization);
		// Reads the same transit_id resource that getTransitId returns.
		headers.put("transitid", context.getString(R.string.transit_id));
		return headers;
	}

	public static String getIpAddress(final Context context) {
		// The cached address is used as is; the network interfaces are scanned only when the
		// stored value is null or blank.
		SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		String ipAddress = sp.getString("ipAddress", "");
		if (isNullOrEmpty(ipAddress)) {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						String sAddr = inetAddress.getHostAddress();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						// Only non-loopback IPv4 addresses are kept, and each match is URL-encoded
						// and committed, so when several interfaces qualify, the last one scanned
						// is the one stored and returned.
						if (isIPv4 && !inetAddress.isLoopbackAddress()) {
							ipAddress = URLEncoder.encode(inetAddress.getHostAddress(), "UTF-8");
							sp.edit().putString("ipAddress", ipAddress).commit();
						}
					}
				}
			} catch (SocketException e) {
				// After a failure the method returns whatever ipAddress held, which is the empty
				// default if nothing matched before the error.
				MyLog.e(TAG, e.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return ipAddress;
	}

	public static String getDeviceId(final Context context) {
		SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		// The cached id wins; otherwise the chain is ANDROID_ID, then the telephony device id,
		// then a random UUID, and whichever is chosen is committed so later calls return the same
		// id.
		String deviceId = sp.getString("deviceId", "");
		if (isNullOrEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null, blank or BROKEN_ANDROID_ID value falls through to the telephony id, which
			// may itself be null or blank; the next check catches that case.
			if (isNullOrEmpty(deviceId) || deviceId.equals(BROKEN_ANDROID_ID)) {
				final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyMgr != null)
					deviceId = telephonyMgr.getDeviceId();
			}
			if (isNullOrEmpty(deviceId))
				deviceId = UUID.randomUUID().toString();
			// commit writes synchronously before it returns, so the id is already stored when this
			// method hands it back.
			sp.edit().putString("deviceId", deviceId).commit();
		}
		return deviceId;
	}

	/**
	 * Get the beginning of the day (12:00am) for the given date.
	 * 
	 * @param originDate
	 *            The day of the desired date that should be used in calculation.
	 * @return The beginning of the given day (12:00am) as a {@link Calendar}.
	 */
	public static Calendar getBeginningOfDay(final Calendar originDate) {
		// Works on a fresh Calendar in the default time zone, so originDate is never modified; an
		// input at 2:30:15.500 PM gives 12:00:00.000 AM of the same day.
		final Calendar beginningOfDay = Calendar.getInstance();
		beginningOfDay.setTime(originDate.getTime());
		beginningOfDay.set(Calendar.AM_PM, Calendar.AM);
		beginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
		// HOUR_OF_DAY, HOUR and AM_PM are all set, so the 24-hour and 12-hour fields agree on
		// midnight whichever one the Calendar resolves.
		beginningOfDay.set(Calendar.HOUR, 0);
		beginningOfDay.set(Calendar.MINUTE, 0);
		beginningOfDay.set(Calendar.SECOND, 0);
		beginningOfDay.set(Calendar.MILLISECOND, 0);
		return beginningOfDay;
	}

	public static String getSessionId(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		// Only reads; returns the empty string when no session id has been stored.
		return sharedPreferences.getString("sessionId", "");
	}


	public static void parseXml(String xml, XmlParser xmlParser) {
		XMLReader xr;
		try {
			// Builds a SAX reader on the XmlPull driver; the same XmlParser receives the reader
			// and is registered as its content handler, so all parse callbacks land there.
			xr = XMLReaderFactory.createXMLReader(Driver.class.getName());
			xmlParser.setReader(xr);
			xr.setContentHandler(xmlParser);
			xr.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Any failure, including a malformed document, is logged and reported only through
			// setErrored(true); the caller sees no exception.
			MyLog.e(TAG, e.getMessage());
			xmlParser.setErrored(true);
		}
	}


	public static boolean isNullOrEmpty(String string) {
		// The text is trimmed before it is measured, so whitespace-only text such as three spaces
		// counts as empty.
		return string == null || string.trim().length() == 0;
	}

	public static String[] StringToList(String s) {
		if (!isNullOrEmpty(s)) {
			String tmp = s;
			// Removes all whitespace, drops the first and last characters whatever they are, then
			// splits on commas: "[a, b, c]" becomes "a,b,c" and then {"a","b","c"}. After
			// whitespace removal the input must be at least two characters long. "[]" gives an
			// array holding one empty string.
			tmp = tmp.replaceAll("\\s", "");
			tmp = tmp.substring(1, tmp.length() - 1);
			return tmp.split(",");
		}
		// Null or blank input yields an empty array rather than null.
		return new String[0];
	}

	public static int dpToPx(int dp,Context context){
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	 	// Scales by the display density and truncates toward zero: 3 dp at density 1.5 gives 4.5,
	 	// and the method returns 4.
	 	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	public static Point getSize(Display display) {
		Point outSize = new Point();
		boolean sizeFound = false;
		Method mGetSize;

		try {
			// Looks up Display.getSize by reflection so the code still runs where that method is
			// absent; a successful invoke fills outSize in place.
			mGetSize = Display.class.getMethod("getSize", Point.class);
			mGetSize.invoke(display, outSize);
			sizeFound = true;
		} catch (NoSuchMethodException e) {
			// Old Android SDK, handle error
			MyLog.d(TAG, "getSize not available - NoSuchMethodException");
		} catch (InvocationTargetException e) {
			MyLog.e(TAG, "getSize not available - InvocationTargetException");
		} catch (IllegalArgumentException e) {
			MyLog.e(TAG, "getSize not available - IllegalArgumentException");
		} catch (IllegalAccessException e) {
			MyLog.e(TAG, "getSize not available - IllegalAccessException");
		}
		// Any caught reflection failure leaves sizeFound false, and the width and height getters
		// supply the size instead.
		if (sizeFound == false) {
			MyLog.i(TAG, "Used deprecated methods as getSize not available");
			outSize = new Point(display.getWidth(), display.getHeight());
		}
		return outSize;
	}


	public static String getTokenDate(Calendar calendar) {
		// Creates a new formatter on each call, so calls share no formatter state.
		DateFormat df = new SimpleDateFormat(DATE_TOKEN_FORMAT, AppConstants.getLocale());
		return df.format(calendar.getTime());
	}


	public static String welcomeStringForUserData(UserData userData,Context context) {
		String welcomeString;
		String firstName = userData.getFirstName();
		// Greets by first name, else by last name, else by the part of the email before the first
		// at sign, else with the plain welcome resource. TextUtils.isEmpty treats only null or
		// zero-length text as empty, so a name made of spaces is still used.
		if (!TextUtils.isEmpty(firstName)) {
			welcomeString = context.getResources().getString(R.string.welcome_comma)  + firstName;
		} else {
			String lastName = userData.getLastName();
			if (!TextUtils.isEmpty(lastName)) {
				welcomeString = context.getResources().getString(R.string.welcome_comma)  + lastName;
			} else {
				String email = userData.getEmail();
				if (!TextUtils.isEmpty(email)) {
					if (email.contains("@")) {
						// Keeps only the local part; an email without an at sign is used whole.
						email = email.substring(0, email.indexOf("@"));
					}
					welcomeString = context.getResources().getString(R.string.welcome_comma) + email;
				} else {
					welcomeString = context.getResources().getString(R.string.welcome);
				}
			}
		}
		return welcomeString;
	}

}
