/*
 * Tests the map screen reached from the bus route list: showing, zooming and saving the system
 * map, reconciling a copy already saved on external storage, listing maps offline, and how a
 * download that fails or outlives its screen is handled. Most tests use the app's usual server,
 * while two point the screen at a one-request socket server of their own to control how much of
 * the map arrives and when. Which map is shown is told apart by colour, and zoom is read from the
 * image matrix.
 */
package com.mivivio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mivivio.AppTestCase;
import com.mivivio.R;
import com.mivivio.helpers.TouchImageView;
import com.mivivio.nctd.BusActivity;
import com.mivivio.nctd.BusTest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class MapsTest extends AppTestCase
{
	/** Where the app keeps a saved system map. */
	private static File saved()
	{
		// Built from the app name, so the path follows R.string.app_name.
		return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/maps/system_map.png");
	}

	private static MapsActivity openSystemMap(BusActivity bus)
	{
		// Row 0 of the route list is the system map entry.
		shadowOf((ListView) bus.findViewById(R.id.routes_list)).performItemClick(0);
		MapsActivity maps = next(bus, MapsActivity.class);
		// Waits for the map request to finish before the test looks at the image.
		answered(maps);
		return maps;
	}

	@Test
	public void systemMapShowsZoomsAndSavesAfterConfirmation() throws Exception
	{
		MapsActivity maps = openSystemMap(BusTest.openLocations());
		assertEquals("System Map", maps.getToolbar().getTitle().toString());
		TouchImageView image = (TouchImageView) maps.findViewById(R.id.map_image);
		// Blue means the image came from the server rather than the bundled map.
		assertTrue(isBlue(image));
		assertEquals(View.GONE, maps.findViewById(R.id.no_map).getVisibility());

		// A wide pinch stops at the most zoom the screen allows: 8 times the fitted size.
		float fitted = scale(image);
		// Starts 200 pixels apart and spreads to 5000, far past the limit, so the clamp decides
		// the result: a fitted scale of 0.5 would end at 4.0.
		pinch(image, 200, 5000);
		assertEquals(8 * fitted, scale(image), 0.01f);

		assertFalse(saved().exists());
		maps.getToolbar().getMenu().performIdentifierAction(R.id.menu_download, 0);
		// Downloading asks first; the file is still absent until the positive button is pressed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(maps.getString(R.string.map_download_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(serverMap(), Files.readAllBytes(saved().toPath()));
		// Once saved, the download item is gone and the toolbar menu is empty.
		assertEquals(0, maps.getToolbar().getMenu().size());
	}

	@Test
	public void changedSavedMapIsReplacedAndNotOfferedAgain() throws Exception
	{
		saved().getParentFile().mkdirs();
		// Three bytes that match no map, so opening the screen must find the copy differs and
		// overwrite it with the server's map.
		Files.write(saved().toPath(), new byte[] { 1, 2, 3 });
		MapsActivity maps = openSystemMap(BusTest.openLocations());
		assertTrue(isBlue((TouchImageView) maps.findViewById(R.id.map_image)));
		assertArrayEquals(serverMap(), Files.readAllBytes(saved().toPath()));
		// With a current copy saved, no download item is offered.
		assertEquals(0, maps.getToolbar().getMenu().size());
	}

	@Test
	public void offlineListsSavedAndBundledMapsAndOpensThem() throws Exception
	{
		saved().getParentFile().mkdirs();
		Files.write(saved().toPath(), serverMap());
		BusActivity bus = BusTest.openLocations();
		// Goes offline only after the bus screen is up, so just the map screen sees no network.
		goOffline();
		MapsActivity maps = openSystemMap(bus);

		ListView list = (ListView) maps.findViewById(R.id.maps_list);
		// One row per map, the bundled System Map first and the saved file second; screenText ends
		// each visible text with a newline.
		assertEquals("System Map\nsystem_map.png\n", screenText(list));
		// Opens row 1 then row 0, going back in between so the list shows again.
		for (int row = 1; row >= 0; row--)
		{
			shadowOf(list).performItemClick(row);
			// The image view exists only after a map opens, so the wait checks for it as well as
			// for the progress dialog.
			waitFor(() -> maps.findViewById(R.id.map_image) != null
				&& maps.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
			TouchImageView image = (TouchImageView) maps.findViewById(R.id.map_image);
			// The saved map is blue, the bundled one green.
			assertEquals(row == 1, isBlue(image));
			maps.onBackPressed();
			idle();
		}
	}

	@Test
	public void aDownloadCutOffMidwayLeavesTheSavedMapAsItWas() throws Exception
	{
		byte[] map = serverMap();
		saved().getParentFile().mkdirs();
		Files.write(saved().toPath(), map);
		// A latch of 0 lets the server answer at once; it sends 100 bytes of the map and then
		// resets the connection.
		try (ServerSocket server = mapServer(100, new CountDownLatch(0)))
		{
			View noMap = Robolectric.buildActivity(MapsActivity.class, mapIntent(server)).setup().get().findViewById(R.id.no_map);
			// Ends when the screen gives up and shows no_map, or when the saved file's length
			// changes, so a partial write fails the check below instead of timing out.
			waitFor(() -> noMap.getVisibility() == View.VISIBLE || saved().length() != map.length);
		}
		assertArrayEquals(map, Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void leavingTheMapBeforeItIsShownClosesTheScreenQuietly() throws Exception
	{
		CountDownLatch go = new CountDownLatch(1);
		try (ServerSocket server = mapServer(serverMap().length, go))
		{
			ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class, mapIntent(server)).setup();
			View noMap = maps.get().findViewById(R.id.no_map);
			// The screen is destroyed while the server still holds back its answer, so the result
			// arrives after the screen is gone.
			maps.pause().stop().destroy();
			go.countDown();
			// Passes once the late result has been handled and no_map set visible on the destroyed
			// screen's view.
			waitFor(() -> noMap.getVisibility() == View.VISIBLE);
		}
	}

	/** Answers one request, once let go, with the first bytes of the map; a cut-off answer drops the connection. */
	private static ServerSocket mapServer(int bytes, CountDownLatch go) throws Exception
	{
		// Port 0 picks a free port; a backlog of 1 on loopback is enough for the single request.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		byte[] map = serverMap();
		new Thread(() -> {
			try (Socket socket = server.accept())
			{
				// Reads the request, up to 4096 bytes, and ignores it.
				socket.getInputStream().read(new byte[4096]);
				// Holds the answer until the test counts the latch down.
				go.await();
				// Content-Length always announces the whole map, so a shorter body looks cut off
				// to the client.
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + map.length + "\r\n\r\n").getBytes());
				socket.getOutputStream().write(map, 0, bytes);
				// A linger of 0 makes the close at the end of the try send a reset instead of a
				// normal end, so the client sees a broken connection.
				if (bytes < map.length)
					socket.setSoLinger(true, 0);
			}
			catch (Exception e)
			{
			}
		}).start();
		return server;
	}

	private static Intent mapIntent(ServerSocket server)
	{
		// mapUrl points the screen at this server's port.
		return new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
			.putExtra("mapUrl", "http://127.0.0.1:" + server.getLocalPort() + "/system_map.png");
	}

	private static byte[] serverMap() throws Exception
	{
		return Files.readAllBytes(StandInServer.dataFile("system_map.png").toPath());
	}

	/** The stand-in's system map is blue, the bundled main map green. */
	private static boolean isBlue(TouchImageView image)
	{
		// Compares the channels of one pixel near the corner, where the two maps differ in their
		// main colour.
		int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
		return Color.blue(pixel) > Color.green(pixel);
	}

	private static float scale(TouchImageView image)
	{
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// The zoom is taken from the matrix's horizontal scale alone.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers on the image, moving apart from the given gap to the given gap. */
	private static void pinch(View view, float from, float to)
	{
		long time = SystemClock.uptimeMillis();
		float cx = view.getWidth() / 2f;
		float cy = view.getHeight() / 2f;
		// First finger down, then the second, whose pointer index 1 is shifted into the action's
		// index bits.
		view.dispatchTouchEvent(event(time, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
		view.dispatchTouchEvent(event(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
		// Twenty moves 20 ms apart widen the gap linearly: from 200 to 5000, step 1 gives 440 and
		// step 20 gives 5000.
		for (int step = 1; step <= 20; step++)
			view.dispatchTouchEvent(event(time + step * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * step / 20));
		// Both ups come at 420 ms, after the last move at 400 ms, with the second pointer released
		// first.
		view.dispatchTouchEvent(event(time + 420, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to));
		view.dispatchTouchEvent(event(time + 420, MotionEvent.ACTION_UP, 1, cx, cy, to));
	}

	private static MotionEvent event(long time, int action, int pointers, float cx, float cy, float gap)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits half the gap left of centre and pointer 1 half right, so their
			// distance is the gap: with a gap of 200 and cx 500 they land at 400 and 600.
			coords[i].x = cx + (i == 0 ? -gap : gap) / 2;
			coords[i].y = cy;
		}
		// Pressure and size are 1; meta state, buttons, flags, device and source are all 0.
		return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
