package com.mivivio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.mivivio.AppTestCase;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way a launcher does, in Robolectric, its host: the launcher activity from the
 * manifest, then each activity it opens, printing what each screen shows, until HomeActivity is up.
 * Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestCase
{
	@Test
	public void start() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		String name = launchers.get(0).activityInfo.name;
		launch.setClassName(RuntimeEnvironment.getApplication(), name);
		Activity activity = show(Class.forName(name).asSubclass(Activity.class), launch);

		long end = System.currentTimeMillis() + 30000;
		while (!activity.getClass().getSimpleName().equals("HomeActivity") && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
			{
				System.out.println("[dialog]\n" + screenText(dialog.getWindow().getDecorView()));
				dialog.dismiss();
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null)
				activity = show(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
		}
		// Let Home's own fetches come back before showing it again.
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		System.out.println("[" + activity.getClass().getSimpleName() + "]\n" + screenText(activity.getWindow().getDecorView()));
	}

	private static Activity show(Class<? extends Activity> type, Intent intent)
	{
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		System.out.println("[" + type.getSimpleName() + "]\n" + screenText(activity.getWindow().getDecorView()));
		return activity;
	}
}
