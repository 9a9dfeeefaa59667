/*
 * Hosts a WebviewFragment with sensor rotation turned off and an optional title from the
 * "mapTitle" extra. Back press first hides an open help slider, then steps back in the WebView
 * passed to setWebView, and only then leaves the activity.
 */
package com.mivivio.android;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

public class WebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("mapTitle"))
			setPageTitle(extras.getString("mapTitle"));
	}
	
	@Override
	protected TaggedFragment onCreatePane() {
		return new WebviewFragment();
	}
	
	public void setWebView (WebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onBackPressed() {
		HelpSlider helpSlider = getHelpSlider();
		if (helpSlider != null && helpSlider.isShowing())
			helpSlider.hide();
		else if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
	
	private WebView webView;
}
