package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/**
 * Base of the tests: the app runs under Robolectric against the stand-in server of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		StandInServer.start();
	}

	/** The host decodes the schedule board's split-flap sound as a device would. */
	@Before
	public void decodeSounds()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Lets the services' threads that are running finish and deliver, and those that their results
	 * start, so that nothing they post reaches a later step or the next test.
	 */
	@After
	public void finishServices() throws InterruptedException
	{
		for (int round = 0; round < 5; round++)
		{
			boolean running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread != Thread.currentThread() && Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.mivivio.services.")))
				{
					running = true;
					thread.join(20000);
				}
			idle();
			if (!running)
				return;
		}
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the screen's request is answered and its progress dialog gone. */
	public static void answered(FragmentActivity activity)
	{
		idle();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
	}

	/** Takes the phone off the network. */
	public static void goOffline()
	{
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/** Stores the user as the app keeps the one logged in. */
	public static void storeUser(UserData user)
	{
		StoredData.setUserData(user);
		StoredData.getInstance(RuntimeEnvironment.getApplication()).commitUserData();
	}

	/**
	 * Runs the main looper, letting the app's clock go on, until the condition holds, while the
	 * services' threads do their work.
	 */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Builds and shows the activity that the given one started last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts a screen shows, one a line, in layout order. */
	public static String screenText(View view)
	{
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
