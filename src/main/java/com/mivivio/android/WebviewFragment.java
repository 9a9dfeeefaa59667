/*
 * Shows one web page in a WebView and keeps that view registered with the host. The view is handed
 * to WebviewActivity when created and cleared when destroyed. Its client opens every link in place
 * and shows the shared progress dialog while pages load. On a load error it blanks the page and
 * shows the unavailable text.
 */
package com.mivivio.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;

/**
 * Loads the "webviewUrl" argument in a WebView. Links open in the same view, and the host's Back
 * walks its history.
 */
public class WebviewFragment extends TaggedFragment
{
	private WebView webView;
	private TextView t_pageUnavailable;
	/**
	 * True from the first page start until a page finishes, so each show of the progress dialog is
	 * matched by one dismiss.
	 */
	private boolean progressShowing;

	public WebviewFragment()
	{
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_webview, container, false);

		t_pageUnavailable = (TextView) root.findViewById(R.id.page_unavailable);
		t_pageUnavailable.setVisibility(View.GONE);

		webView = (WebView) root.findViewById(R.id.web_view);
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Pages cannot load local files.
		webSettings.setAllowFileAccess(false);
		((WebviewActivity) getActivity()).setWebView(webView);

		Bundle args = getArguments();
		// Missing arguments or a missing or empty URL leave the page blank with the unavailable
		// text shown.
		String url = (args != null) ? args.getString("webviewUrl") : null;
		if (!Utilities.isNullOrEmpty(url))
			webView.loadUrl(url.trim());
		else
			t_pageUnavailable.setVisibility(View.VISIBLE);

		return root;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		((WebviewActivity) getActivity()).setWebView(null);
	}

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Clears any earlier error text; returning true means the link was handled here by
			// loading it in this view.
			t_pageUnavailable.setVisibility(View.GONE);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// One progress dialog for a chain of redirects.
			if (!progressShowing && isResumed())
			{
				// Shown only while the fragment is resumed, so a load that starts in the
				// background opens no dialog.
				progressShowing = true;
				((BaseActivity) getActivity()).showProgressDialog();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// Skipped when the fragment is detached, since there is then no activity to dismiss
			// the dialog.
			if (progressShowing && getActivity() != null)
			{
				progressShowing = false;
				((BaseActivity) getActivity()).dismissProgressDialog();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			view.stopLoading();
			// Replaces the error page with a blank one before the unavailable text is shown.
			view.loadUrl("about:blank");
			t_pageUnavailable.setVisibility(View.VISIBLE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
