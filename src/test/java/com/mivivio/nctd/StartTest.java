/*
 * Checks that the manifest names SplashActivity as the package's launcher. It then starts that
 * activity with the same intent, waits for it to open Home, and checks that Home's screen text
 * includes the label of each tile.
 */
package com.mivivio.nctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.mivivio.AppTestCase;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase
{
	@Test
	public void launcherFromManifestOpensHomeWithItsTiles()
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mivivio.nctd");
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Only the first resolved activity is checked, so it must be the splash screen and not
		// Home.
		assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		HomeActivity home = next(splash, HomeActivity.class);

		String screen = screenText(home.getWindow().getDecorView());
		// Passing the whole screen text as the assertion message shows what was on screen when a
		// label is missing.
		for (int tile : new int[] { R.string.my_tickets, R.string.my_schedules, R.string.search_schedules, R.string.locations, R.string.alerts })
			assertTrue(screen, screen.contains(home.getString(tile)));
	}
}
