/*
 * Runs as an IntentService, so onHandleIntent executes off the main thread, one intent at a time.
 * It posts the transit id to "securitytokens", whose JSON reply maps token date keys to image
 * URLs. It queues the dates not yet in the tokens database, or only today's date when
 * KEY_GET_TOKEN_OF_DAY is set. Each queued image is then downloaded, re-encoded as PNG, encrypted
 * and stored under its date. The outcome goes back through the Messenger given in the extras, if
 * any.
 */
package com.mivivio.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mivivio.R;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.CryptoUtils;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTokensService extends IntentService {
	public static final String KEY_MESSENGER 	 = "messenger";
	public static final String KEY_GET_TOKEN_OF_DAY = "getTokenOfDay";

	private static final String TAG = GetTokensService.class.getSimpleName();
	private static final String ERROR = "error";
	private static final int COMPRESSION_QUALITY = 100;
	private static final String URI = "securitytokens";

	public GetTokensService() {
		super("GetTokensService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean getTokenOfDay = false;
		Messenger messenger = null;

		Bundle extras = intent.getExtras();
		if (extras != null) {
			getTokenOfDay = extras.getBoolean(KEY_GET_TOKEN_OF_DAY);
			messenger = (Messenger) extras.get(KEY_MESSENGER);
		}

		boolean success = false;
		// When offline, nothing is requested, and the messenger, if given, receives a failure.
		if (Utilities.isOnline(this)) {
			Map<String, String> tokenMap = new HashMap<>();

			String serverResult = "";
			try {
				MyHttpClient myHttpClient = new MyHttpClient();
				// A failed request leaves serverResult empty, which skips parsing and downloads
				// and reports failure.
				serverResult = myHttpClient.processHttp(MyHttpClient.METHOD_POST, Utilities.getApiHost(this), URI, "transitid=" + Utilities.getTransitId(this));
			} catch (Exception e) {
				MyLog.e(TAG, "onHandleIntent() Exception: " + e);
			}

			if (!TextUtils.isEmpty(serverResult)) {
				try {
					JSONObject responseObject = new JSONObject(serverResult);
					if (!responseObject.has(ERROR)) {
						TokensDbAdapter db = new TokensDbAdapter(this);
						db.open();

						Iterator<?> keys = responseObject.keys();
						while (keys.hasNext()) {
							String date = String.valueOf(keys.next());
							String url = responseObject.getString(date);

							// Without the flag, every date missing from the database is queued.
							// With it, only a key equal to today's token date (ignoring case) is
							// queued, and the loop stops there. If today's token is already
							// stored, nothing is queued and the run still counts as a success.
							if (!getTokenOfDay) {
								if (!db.hasDate(date)) {
									tokenMap.put(date, url);
								}
							} else {
								String today = Utilities.getTokenDate(Calendar.getInstance());
								if (date.equalsIgnoreCase(today) && !db.hasDate(date)) {
									MyLog.e(TAG, "downloading today's token...");
									tokenMap.put(date, url);
									break;
								}
							}
						}

						db.close();

						// Success here means the list parsed. Each failed download below clears
						// it, though later downloads still run.
						success = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			Iterator<Map.Entry<String, String>> iterator = tokenMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> pair = iterator.next();

				String date = pair.getKey();
				String url = pair.getValue();

				HttpClient client = new DefaultHttpClient();
				HttpResponse response = null;

				try {
					response = client.execute(new HttpGet(url));
				} catch (ClientProtocolException e) {
					MyLog.i(TAG, "ClientProtocolException: " + e);
				} catch (IOException e) {
					MyLog.i(TAG, "IOException: " + e);
				} catch (Exception e) {
					MyLog.i(TAG, "Exception: " + e);
				}

				if (response != null) {
					try {
						// The date key is split on the dash resource into three integer parts,
						// which Calendar.set takes as year, month and day. A key that does not
						// split that way throws into the catch below.
						String[] calValues = date.split(getResources().getString(R.string.dash));

						Calendar calendar = Calendar.getInstance();
						calendar.set(Integer.valueOf(calValues[0]), Integer.valueOf(calValues[1]), Integer.valueOf(calValues[2]));

						Bitmap image = BitmapFactory.decodeStream(response.getEntity().getContent());
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						image.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY, stream);

						// The day of year of the token date is used as the encryption key material
						String encryptedString = CryptoUtils.encryptBytesToBase64(this, String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)).getBytes("UTF-8"), stream.toByteArray());
						// An empty encryption result stores nothing and leaves success unchanged.
						if (!Utilities.isNullOrEmpty(encryptedString)) {
							MyLog.i(TAG, "downloaded: " + date);
							TokensDbAdapter db = new TokensDbAdapter(this);
							db.open();
							db.insertToken(date, encryptedString);
							db.close();
						}
					} catch (Exception e) {
						MyLog.i(TAG, "onPostExecute Exception: " + e);
						success = false;
					}
				} else {
					success = false;
				}
				// Shutting each token's client down closes its stream and connection, read or failed.
				client.getConnectionManager().shutdown();
			}
		}

		if (messenger != null) {
			Message msg = Message.obtain();

			if (success) {
				msg.arg1 = Activity.RESULT_OK;
			} else {
				// Failure is sent as 1, distinct from the -1 of Activity.RESULT_OK.
				msg.arg1 = 1;
			}

			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
