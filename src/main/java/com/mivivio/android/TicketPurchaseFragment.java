package com.mivivio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.GetTokensService;

import java.util.HashMap;
import java.util.Map;

public class TicketPurchaseFragment extends TaggedFragment {
	public static final String TAG = TicketPurchaseFragment.class.getSimpleName();

	private static final String NATIVE_COMMAND = "mivivio://";
	private static final String NATIVE_ALERT = "alert";
	private static final String NATIVE_TICKETS_HOME = "ticketshome";
	private static final String NATIVE_TOKEN = "setauthtoken";
	private static final String TOKEN_TITLE = "token";
	private static final String TOKEN_EMAIL = "emailaddress";
	private static final String ALERT_TITLE = "title";
	private static final String ALERT_MESSAGE = "message";
	/**
	 * Appended to the API base URL to recognise the purchase completion page in
	 * shouldOverrideUrlLoading.
	 */
	public static final String URL_FINISHED = "finished";
	public static final String CHECKOUT = "checkout";
	
	private WebView webView;
	/**
	 * progressShowing keeps redirects from showing the dialog twice. stopped is true between
	 * onStop and the next onResume.
	 */
	private boolean progressShowing, stopped;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ticket_purchase, null);
		((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_ticket_purchase);
		webView = (WebView)root.findViewById(R.id.web_view);
		webView.setWebViewClient(new MyWebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Gives the WebView focus on each tap down or up, which text fields in the page need for
        // typing. Returning false leaves the event to the WebView itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				    case MotionEvent.ACTION_UP:
					    if (!v.hasFocus()) {
						    v.requestFocus();
					    }
					    break;
			    }
			    return false;
			}
        });
        ((TicketPurchaseActivity)getActivity()).setWebView(webView);
        
        // Hidden at start. onReceivedError shows it, and the next intercepted navigation hides it
        // again.
        t_pageUnavailable = (TextView)root.findViewById(R.id.page_unavailable);
        t_pageUnavailable.setVisibility(View.GONE);
		
        return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		stopped = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		stopped = true;
	}

	/** WebView Client to handle native callbacks **/
	public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	t_pageUnavailable.setVisibility(View.GONE);
        	
        	// Token callbacks carry the auth token, keep them out of the log
        	if (!url.contains(NATIVE_TOKEN))
        		MyLog.e(TAG, "url: " + url);
        	
        	if (url.endsWith(".mp4")) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.parse(url), "video/*");
        		view.getContext().startActivity(intent);
        	} else if (url.equalsIgnoreCase(Utilities.getApiUrl(getActivity()) + URL_FINISHED)) {
        		Intent intent = new Intent(getActivity(), GetTokensService.class);
				intent.putExtra("getTokenOfDay", true);
        		getActivity().startService(intent);
            	view.loadUrl(url);
        	} else if (url.contains(NATIVE_COMMAND)) {
        		if (url.contains(NATIVE_TOKEN)) {
        			// A token callback only counts when the current page is on the API host;
        			// otherwise it is swallowed by returning true.
        			if (!isApiPage(view))
        				return true;
        			String command = getNativeCommand(url);
        			Map<String, String> paramsMap = getNativeParams(url, command);

		            if (paramsMap.containsKey(TOKEN_TITLE)) {
			            String authToken = paramsMap.get(TOKEN_TITLE), email = "";
			            if (paramsMap.containsKey(TOKEN_EMAIL))
				            email = paramsMap.get(TOKEN_EMAIL);

			            if (!Utilities.isNullOrEmpty(authToken))
				            login(authToken, email);

			            view.reload();
		            }
        		} else {
        			nativeCallbacks(url);
        		}
        	} else {
        		// Every other URL is loaded in this same WebView; returning true below means this
        		// client starts each load itself.
        		view.loadUrl(url);
        	}
            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // onPageStarted fires for each page, including redirects, so the flag limits the
            // dialog to one show call until it is dismissed.
            if (!progressShowing) {
	            progressShowing = true;
                ((BaseActivity)getActivity()).showProgressDialog();
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // While stopped, the dismissal is skipped and progressShowing stays true, so later
            // page starts do not call showProgressDialog again.
            if (! stopped) {
	            ((BaseActivity) getActivity()).dismissProgressDialog();
	            progressShowing = false;
            }
        }
        
        @Override
        public void onFormResubmission (WebView view, Message dontResend, Message resend) {
            // Resends form data without asking the user, for example when a page that was the
            // result of a POST is reloaded.
            resend.sendToTarget();
        }
		
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			// The failing page is stopped and replaced with about:blank, and the native
			// unavailable text is shown. Any exception from these calls is ignored, so the text is
			// still shown.
			try{
				webView.stopLoading();
			} catch (Exception e) {}

			try{
				webView.loadUrl("about:blank");
			} catch (Exception e) {}

			t_pageUnavailable.setVisibility(View.VISIBLE);
			super.onReceivedError(webView, errorCode, description, failingUrl);
		}
	}
	
	/**
	 * Handles the non-token commands. "alert" needs both title and message, otherwise a generic
	 * error dialog is shown; "ticketshome" returns to the tickets screen; any other command does
	 * nothing.
	 */
	private void nativeCallbacks(String url) {
		String command = getNativeCommand(url);
		Map<String, String> paramsMap = getNativeParams(url, command);
		
		if (command.equalsIgnoreCase(NATIVE_ALERT)) {
			if (paramsMap.containsKey(ALERT_TITLE) && paramsMap.containsKey(ALERT_MESSAGE)) {
				new AlertDialog.Builder(getActivity())
			    .setTitle(paramsMap.get(ALERT_TITLE))
			    .setMessage(paramsMap.get(ALERT_MESSAGE))
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			     })
			    .show();
			} else {
				new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.generic_error_title)
			    .setMessage(R.string.generic_error_msg)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			     })
			    .show();
			}
		} else if (command.equalsIgnoreCase(NATIVE_TICKETS_HOME)) {
			Intent intent = new Intent(getActivity(), TicketsActivity.class);
			// If TicketsActivity is already in the task, CLEAR_TOP closes the activities above it.
			// This activity is then finished as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
	}
	
	private boolean isApiPage(WebView view) {
		String current = view.getUrl();
		String apiUrl = Utilities.getApiUrl(getActivity());
		if (current == null || apiUrl == null)
			return false;
		Uri currentUri = Uri.parse(current);
		Uri apiUri = Uri.parse(apiUrl);
		return apiUri.getHost() != null
				&& apiUri.getHost().equalsIgnoreCase(currentUri.getHost())
				&& apiUri.getScheme() != null
				&& apiUri.getScheme().equalsIgnoreCase(currentUri.getScheme())
				&& apiUri.getPort() == currentUri.getPort();
	}
	
	private String getNativeCommand(String url) {
		int start = url.lastIndexOf(NATIVE_COMMAND) + NATIVE_COMMAND.length();
		return url.substring(start, url.indexOf("/", start));
	}
	
	private Map<String, String> getNativeParams(String url, String command) {
	    String[] params;
	    String param, key, value;
        int keyIndex;
        
        // The parameters start one character past the last occurrence of the command name, which
        // skips the slash after it.
        params = url.substring(url.lastIndexOf(command) + command.length() + 1).split("&");
        
        Map<String, String> paramsMap = new HashMap<String, String>();
        for (int i = 0; i < params.length; i++) {
        	param = params[i];
        	// A pair without "=" is skipped. Only "+" and "%20" are turned into spaces. Other
        	// percent escapes are kept as they are.
        	if (param.indexOf("=") < 0)
        		continue;
        	// The key runs up to the first "=", and the value is everything after it. So "a=b=c"
        	// gives key "a" and value "b=c". A repeated key keeps its last value.
        	key = param.substring(0, param.indexOf("=")).replace("+", " ").replace("%20", " ").trim();
        	keyIndex = param.indexOf(key);
        	
        	value = param.substring(keyIndex + key.length() + 1).replace("+", " ").replace("%20", " ").trim();
        	paramsMap.put(key, value);
        }
        
        return paramsMap;
	}
	
	/**
	 * Stores the token, replaces the email only when one is given, marks a plain login with the
	 * Facebook and Google flags cleared, then sets and commits the user data in that order.
	 */
	private void login (String authToken, String email) {
		UserData userData = StoredData.getInstance(getActivity()).getUserData();
		userData.setAuthToken(authToken);
		if (! Utilities.isNullOrEmpty(email))
			userData.setEmail(email);
		userData.setLoggedIn(true);
		userData.setLoggedInFacebook(false);
		userData.setLoggedInGoogle(false);
		StoredData.setUserData(userData);
		StoredData.getInstance(getActivity()).commitUserData();
	}
	
	/**
	 * With an empty depart station and an arrive station of "Main St", the URL ends
	 * "&authtoken=<encoded token>&station2=Main%20St". The URL is saved as the start page only
	 * when none is saved yet or it equals the saved one, and only when it contains neither
	 * "checkout" nor the native prefix.
	 */
	public void startLoadUrl(String authToken, String departStation, String arriveStation) {
	    // Parameter values are URL encoded. Station values are left out entirely when empty.
	    String url = Utilities.getApiUrl(getActivity()) + "ticketpurchase/?"
			    + "deviceid=" + Utilities.getDeviceId(getActivity())
			    + "&transitid=" + getActivity().getString(R.string.transit_id)
			    + "&authtoken=" + (TextUtils.isEmpty(authToken) ? "" : Uri.encode(authToken))
			    + (TextUtils.isEmpty(departStation) ? "" : "&station1=" + Uri.encode(departStation))
			    + (TextUtils.isEmpty(arriveStation) ? "" : "&station2=" + Uri.encode(arriveStation));
		String currentStartUrl = ((TicketPurchaseActivity)getActivity()).getStartPageUrl();
		if ((! TextUtils.isEmpty(currentStartUrl) && ! currentStartUrl.contentEquals(url))
				|| url.contains(CHECKOUT)
				|| url.contains(NATIVE_COMMAND)) {
			// Not the first time, or special edge-case, do nothing
		} else {
			// First time the purchase ticket page has been opened, save its URL
			((TicketPurchaseActivity)getActivity()).setStartPageUrl(url);
		}
        webView.loadUrl(url.trim());
	}

	private TextView t_pageUnavailable;
}
