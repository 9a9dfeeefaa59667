/*
 * Hosts the map screen, locked to a fixed orientation, with the page title taken from the
 * "mapTitle" extra. The pane depends on connectivity at creation time: the online image fragment
 * when a network is connected or connecting, otherwise the offline maps list. Back presses go
 * first to an open help slider, then to a registered WebView's history, and only then to normal
 * back handling.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;

public class MapsActivity extends BaseActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		Bundle args = getIntent().getExtras();
		if(args != null)
		{
			if(args.containsKey("mapTitle"))
			{
				setPageTitle(args.getString("mapTitle"));
			}
		}
	}
	
	@Override
	protected TaggedFragment onCreatePane()
	{
		// Checked only when the pane is created; later connectivity changes do not swap the
		// fragment.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return new MapImageFragment();
		}
		else {
			return new OfflineMapsFragment();
		}
	}
	
	/**
	 * Lets a hosted fragment register its WebView so that back presses step through its page
	 * history.
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onBackPressed() {
		HelpSlider slider = getHelpSlider();
		if (slider != null && slider.isShowing()) {
			slider.hide();
		}
		else if(webView != null && webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}
	private WebView webView;
}
