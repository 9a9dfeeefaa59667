package com.mivivio.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a service's result from its worker thread to the screen that started it, on the main
 * thread. arg1 THREAD_SUCCESS (0) calls listener.threadSuccess(); any other code calls
 * listener.threadError(message). For THREAD_BASE_ERROR (2) the handler first shows the service's
 * "errorMessage" itself; codes 1 and 3 stay silent.
 * <p>
 * The owner attaches its screen with setActivity and pauses and resumes the handler with its own
 * life cycle. While paused, results are held and resume() posts them again. After
 * setActivity(null) late results are dropped. A handler that was never paused delivers at once.
 */
public class ThreadHandler extends Handler
{
	public interface ThreadListener
	{
		void threadSuccess();
		void threadError(Message message);
	}

	public ThreadListener listener;

	private Activity activity;
	private boolean detached;
	private boolean paused;
	private final List<Message> heldMessages = new ArrayList<Message>();

	public ThreadHandler()
	{
		super(Looper.getMainLooper());
	}

	/**
	 * Null detaches the handler: held results are dropped and later ones are ignored until a
	 * screen is attached again.
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
		detached = activity == null;
		if (detached)
		{
			heldMessages.clear();
		}
	}

	public void pause()
	{
		paused = true;
	}

	/**
	 * Posts the held results again; they arrive after the caller's own code has run.
	 */
	public void resume()
	{
		paused = false;
		List<Message> messages = new ArrayList<Message>(heldMessages);
		heldMessages.clear();
		for (Message message : messages)
		{
			sendMessage(message);
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (detached)
		{
			return;
		}
		if (paused)
		{
			heldMessages.add(Message.obtain(msg));
			return;
		}

		if (msg.arg1 == AppConstants.THREAD_BASE_ERROR)
		{
			showError(msg.getData().getString(AppConstants.ERROR_MESSAGE));
		}

		if (listener != null)
		{
			if (msg.arg1 == AppConstants.THREAD_SUCCESS)
			{
				listener.threadSuccess();
			}
			else
			{
				listener.threadError(msg);
			}
		}
	}

	private void showError(String errorMessage)
	{
		if (activity == null || activity.isFinishing())
		{
			return;
		}
		if (errorMessage == null)
		{
			errorMessage = activity.getString(R.string.generic_error_msg);
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.base_service_error_title)
			.setMessage(errorMessage)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.show();
	}
}
