/*
 * Shows a zoomable map image loaded from one of three sources chosen by fragment arguments: a
 * bundled drawable, a network URL, or a file already saved in the app's maps folder on external
 * storage. Each source has its own AsyncTask that decodes into the shared bitmap field off the
 * main thread, then shows it on the main thread or reveals the "no map" text. A downloaded map is
 * first written to a temporary file and only kept under its real name when it replaces a changed
 * saved copy or when the user confirms the toolbar download action. onDestroy recycles the bitmap
 * and deletes the temporary file.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.TouchImageView;
import com.mivivio.helpers.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MapImageFragment extends TaggedFragment 
{
	public static final String TAG = MapImageFragment.class.getSimpleName();

	static final String TEMP_FILENAME = "temp.png";

	/**
	 * Decoder subsampling factor: 2 keeps every second pixel in each dimension, so a 2000x1600
	 * image decodes as 1000x800, about a quarter of the memory.
	 */
	private static final int BITMAP_SAMPLE_SIZE = 2;

	private static final int THREE_FOURTHS_MB = 0 * 1024 * 1024;
	
	// md5 constants
	private static final int MD5_BUFFER_SIZE = 1024;
	private static final String MD5 = "MD5";
	private static final int BUFFER_SIZE = 2048;

	private static final float MAX_ZOOM = 8.0f;
	
	static final String MAPS_DIRECTORY = "/maps";
	
	/**
	 * Absolute folder for saved and temporary maps, built once in onCreate; every task and
	 * downloadMap reads it, so it must be set before onCreateView starts any task.
	 */
	private String sdCardDirectoryMaps;

	/**
	 * Set while the fragment is paused; the tasks' onPostExecute methods check it so they do not
	 * put a bitmap into a view the user has left.
	 */
	private boolean paused;
	
	/**
	 * Name the map is saved under; for URL loads it is replaced with the last path segment of the
	 * URL before the download task starts.
	 */
	private String filename = "map.jpg";

	/**
	 * Written by whichever background task ran and read on the main thread in onPostExecute;
	 * onDestroy recycles it.
	 */
	private Bitmap bitmap;

	private TouchImageView mapImage;
	
	private MenuItem downloadIcon;

	private Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sdCardDirectoryMaps = Environment.getExternalStorageDirectory().getPath() +
				getResources().getString(R.string.slash) + getResources().getString(R.string.app_name) + 
				MAPS_DIRECTORY;
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = inflater.inflate(R.layout.fragment_map_image, null);
		toolbar = ((BaseActivity) getActivity()).getToolbar();

		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_maps);
		mapImage = (TouchImageView) root.findViewById(R.id.map_image);
		mapImage.setMaxZoom(MAX_ZOOM);
		
		// Hidden at first and shown by a task only when no bitmap could be shown.
		t_noMap = (TextView) root.findViewById(R.id.no_map);
		
		t_noMap.setVisibility(View.GONE);
		
		// With no arguments, all three stay at their defaults, no task is started, and the
		// progress dialog shown below is never dismissed by this fragment.
		boolean isLocal = false;
		String mapUrl = "";
		String mapFilename = "";
		
		Bundle args = getArguments();
		if(args != null)
		{
			if(args.containsKey("isLocal"))
			{
				isLocal = args.getBoolean("isLocal");
			}
			if(args.containsKey("mapUrl"))
			{
				mapUrl = args.getString("mapUrl");
			}
			if(args.containsKey("mapFilename"))
			{
				mapFilename = args.getString("mapFilename");
			}
		}

		((BaseActivity) getActivity()).showProgressDialog();

		// Sources are tried in fixed priority: local flag first, then a non-empty URL, then a
		// non-empty saved filename.
		if(isLocal)
		{
			new GetLocalImageTask(R.drawable.main_map).execute();
		}
		else if(!Utilities.isNullOrEmpty(mapUrl))
		{
			// Takes the text after the last R.string.slash in the URL; if that string is "/", a
			// URL ending ".../maps/campus.jpg" yields "campus.jpg".
			filename = mapUrl.substring(mapUrl.lastIndexOf(getResources().getString(R.string.slash)) + 1, mapUrl.length());
			new GetMapImageTask(mapUrl).execute();
		}
		else if(!Utilities.isNullOrEmpty(mapFilename))
		{
			new GetOfflineImageTask(mapFilename).execute();
		}

		return root;
	} 

	@Override
	public void onResume()
	{
		super.onResume();
		paused = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		paused = true;
	}

	/**
	 * Deletes the temporary download, so an unconfirmed download does not outlive the fragment.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(bitmap != null)
		{
			bitmap.recycle();
		}

		File file = new File(sdCardDirectoryMaps, TEMP_FILENAME);
		if(file.exists())
		{
			file.delete();
		}
	}

	/**
	 * Downloads the map to the temporary file, keeps or replaces the saved copy, decodes one of
	 * them, and offers a download action when no saved copy exists.
	 */
	public class GetMapImageTask extends AsyncTask<Void, Void, Void>
	{
		private String url;
		private HttpResponse response;

		public GetMapImageTask(String imageUrl)
		{
			url = imageUrl;
		}

		@Override
		protected void onPreExecute(){}

		@Override
		protected Void doInBackground(Void...parameter)
		{
			HttpClient client = new DefaultHttpClient();

			HttpGet get = new HttpGet(url);

			try
			{
				// If the request fails, response stays null and the copy step below is skipped.
				response = client.execute(get);
			}
			catch (ClientProtocolException e)
			{
				MyLog.i(TAG, "ClientProtocolException: " + e);
			}
			catch (IOException e)
			{
				MyLog.i(TAG, "IOException: " + e);
			}
			catch (Exception e)
			{
				MyLog.i(TAG, "Exception: " + e);
			}

			InputStream is = null;
			try
			{
				File mapsDirectory = new File(sdCardDirectoryMaps);
				mapsDirectory.mkdirs();

				// The directory check guards against mkdirs failing, for example when external
				// storage is not mounted.
				if(mapsDirectory.exists() && mapsDirectory.isDirectory() && response != null)
				{
					is = response.getEntity().getContent();

					OutputStream os = new FileOutputStream(new File(sdCardDirectoryMaps, TEMP_FILENAME));
					try 
					{
						byte[] buffer = new byte[BUFFER_SIZE];
						int length;
						// read returns -1 only at end of stream; a 0-length read just writes
						// nothing and loops again.
						while ((length = is.read(buffer, 0, buffer.length)) >= 0) 
						{
							os.write(buffer, 0, length);
						}
					} 
					finally 
					{
						os.close();
					}
				}
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// A download cut off midway must not replace the saved map.
				new File(sdCardDirectoryMaps, TEMP_FILENAME).delete();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
				client.getConnectionManager().shutdown();
			}

			File file = new File(sdCardDirectoryMaps, TEMP_FILENAME);
			if(file.exists())
			{
				File savedFile = new File(sdCardDirectoryMaps, filename);
				// When a saved copy exists, the temp file replaces it if the sizes differ, or if
				// equal sizes give different MD5 digests. If both digests fail and are null,
				// Arrays.equals treats them as equal and the saved copy is kept.
				if(savedFile.exists())
				{
					// Compare the saved file's md5 to see if it has changed
					// If so, replace and reload
					if(file.length() != savedFile.length())
					{
						file.renameTo(savedFile);
						// This time reload
						savedFile = new File(sdCardDirectoryMaps, filename);
					}
					else
					{
						if(!Arrays.equals(getMd5(file), getMd5(savedFile)))
						{
							file.renameTo(savedFile);
							// This time reload
							savedFile = new File(sdCardDirectoryMaps, filename);
						}
					}
					// Asks for 16-bit RGB_565 pixels instead of 32-bit, halving memory for a map
					// that needs no alpha.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;                     
					options.inPreferredConfig = Bitmap.Config.RGB_565;   
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inTempStorage = new byte[BUFFER_SIZE];

					// Only skips subsampling for an empty file, so every non-empty map is decoded
					// at half width and height.
					if (savedFile.length() > 0) {
						options.inSampleSize = BITMAP_SAMPLE_SIZE;
					}

					bitmap = BitmapFactory.decodeFile(savedFile.getPath(), options);
				}
				else
				{
					// No saved copy exists yet, so the temporary download itself is decoded and
					// shown until the user chooses to keep it.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;                     
					options.inPreferredConfig = Bitmap.Config.RGB_565;   
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inTempStorage = new byte[BUFFER_SIZE];

					if (file.length() > 0) {
						options.inSampleSize = BITMAP_SAMPLE_SIZE;
					}

					bitmap = BitmapFactory.decodeFile(file.getPath(), options);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A null bitmap means the download, copy or decode failed; paused means the user has
			// left, so the text is shown instead in both cases.
			if(!paused && bitmap != null)
			{
				mapImage.setImageBitmap(bitmap);

				if(!Utilities.isNullOrEmpty(filename))
				{
					File f = new File(sdCardDirectoryMaps, filename);
					// The download action is offered only when no saved copy exists; checking for
					// an empty menu keeps the menu from being inflated twice.
					if(!f.exists() && toolbar != null)
					{
						if(toolbar.getMenu().size() == 0)
						{
							toolbar.inflateMenu(R.menu.map_image);
							toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() 
							{
								@Override
								public boolean onMenuItemClick(MenuItem item) 
								{
									boolean handled = false;
									int id = item.getItemId();
									if (id == R.id.menu_download)
									{
										new AlertDialog.Builder(getActivity())
										.setTitle(getResources().getString(R.string.map_download_title))
										.setMessage(getResources().getString(R.string.map_download_msg))
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int whichButton) 
											{
												// Runs only after the user taps the positive button
												// in the confirmation dialog.
												downloadMap();
												dialog.dismiss();
											}
										}).show();
										handled = true;
									}
									return handled;
								}
							});
						}
					}
				}
			}
			else
			{
				t_noMap.setVisibility(View.VISIBLE);
			}

			// The user may have left, and the fragment detached, before the task ended.
			if(getActivity() != null)
			{
				((BaseActivity) getActivity()).dismissProgressDialog();
			}
		}
	}



	/**
	 * Decodes a drawable resource bundled with the app, with no file access.
	 */
	public class GetLocalImageTask extends AsyncTask<Void, Void, Void>
	{
		private int resourceId;

		public GetLocalImageTask(int id)
		{
			resourceId = id;
		}

		@Override
		protected void onPreExecute(){}

		@Override
		protected Void doInBackground(Void...parameter)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;                     
			options.inPreferredConfig = Bitmap.Config.RGB_565;   
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[BUFFER_SIZE];

			bitmap = BitmapFactory.decodeResource(getResources(), resourceId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(!paused && bitmap != null)
			{
				mapImage.setImageBitmap(bitmap);
			}
			else
			{
				t_noMap.setVisibility(View.VISIBLE);
			}

			if(getActivity() != null)
			{
				((BaseActivity) getActivity()).dismissProgressDialog();
			}
		}
	}
	
	/**
	 * Decodes a map previously saved under the given name in the maps folder; a missing file
	 * leaves bitmap null, so the "no map" text is shown.
	 */
	public class GetOfflineImageTask extends AsyncTask<Void, Void, Void>
	{
		private String offlineFilename;

		public GetOfflineImageTask(String filename)
		{
			offlineFilename = filename;
		}

		@Override
		protected void onPreExecute(){}

		@Override
		protected Void doInBackground(Void...parameter)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;                     
			options.inPreferredConfig = Bitmap.Config.RGB_565;   
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[BUFFER_SIZE];

			File file = new File(sdCardDirectoryMaps, offlineFilename);
			if(file.exists())
			{
				if (file.length() > 0) {
					options.inSampleSize = BITMAP_SAMPLE_SIZE;
				}

				bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(!paused && bitmap != null)
			{
				mapImage.setImageBitmap(bitmap);
			}
			else
			{
				t_noMap.setVisibility(View.VISIBLE);
			}

			if(getActivity() != null)
			{
				((BaseActivity) getActivity()).dismissProgressDialog();
			}
		}
	}

	/**
	 * Keeps the current download by renaming the temp file to the map's real name, then empties
	 * the toolbar menu so the download action disappears.
	 */
	public void downloadMap()
	{
		File file = new File(sdCardDirectoryMaps, TEMP_FILENAME);
		if(file.exists() && !Utilities.isNullOrEmpty(filename))
		{
			File to = new File(sdCardDirectoryMaps, filename);
			file.renameTo(to);
		}
		// Reset the download image icon.
		toolbar.getMenu().clear();
	}

	/**
	 * Streams the file through an MD5 digest in 1 KB chunks; returns null if the file cannot be
	 * opened or read.
	 */
	private byte[] getMd5(File file) 
	{
		byte[] md5Bytes = null;
		try 
		{
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[MD5_BUFFER_SIZE];
			MessageDigest digest = MessageDigest.getInstance(MD5);
			int read = 0;
			// Ends when read returns -1; the read > 0 check keeps a 0 or -1 result out of the
			// digest.
			while(read != -1) 
			{
				read = is.read(buffer);
				if(read > 0)
				{
					digest.update(buffer, 0, read);
				}
			}
			is.close();
			md5Bytes = digest.digest();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return md5Bytes;
	}
    private TextView t_noMap;
}
