package com.mivivio.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;

import com.mivivio.R;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.ReportExceptionsService;
import com.mivivio.services.TicketSyncService;

/**
 * Hosts the tickets list. Each time the screen comes up, queued ticket events are sent and today's
 * security token is fetched; the list then reloads from the server, or from storage when the sync
 * fails. Recorded app errors are sent beside the sync.
 */
public class TicketsActivity extends BaseActivity
{
	/**
	 * Replies -1 when the queue was sent (or empty), anything else when events are still queued.
	 */
	private final Messenger syncMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			TicketsFragment fragment = getTicketsFragment();
			if (fragment == null)
				return;

			if (msg.arg1 == -1)
				fragment.onSyncSuccess();
			else
				fragment.onSyncFailed();
		}
	});

	/**
	 * Any reply means the token request is over, whatever its outcome.
	 */
	private final Messenger tokensMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			TicketsFragment fragment = getTicketsFragment();
			if (fragment != null)
				fragment.onTokensFinished();
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setPageTitle(R.string.my_tickets);
	}

	@Override
	protected TaggedFragment onCreatePane()
	{
		return new TicketsFragment();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		showProgressDialog();

		Intent syncIntent = new Intent(this, TicketSyncService.class);
		syncIntent.putExtra(TicketSyncService.KEY_MESSENGER, syncMessenger);
		startService(syncIntent);

		startService(new Intent(this, ReportExceptionsService.class));

		Intent tokensIntent = new Intent(this, GetTokensService.class);
		tokensIntent.putExtra(GetTokensService.KEY_GET_TOKEN_OF_DAY, true);
		tokensIntent.putExtra(GetTokensService.KEY_MESSENGER, tokensMessenger);
		startService(tokensIntent);
	}

	/**
	 * The pane, once its view exists and while it is attached; replies that come later are dropped.
	 */
	private TicketsFragment getTicketsFragment()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		if (fragment instanceof TicketsFragment && fragment.isAdded() && fragment.getView() != null)
			return (TicketsFragment) fragment;
		return null;
	}
}
