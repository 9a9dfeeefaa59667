/*
 * Uploads the app exceptions held in RuntimeData to the API in one POST and, once the server
 * confirms, drops them from memory. onHandleIntent copies the list first, builds the form body
 * with createRequest, sends it through MyHttpClient, and removes only the sent entries when the
 * expected result text comes back. Whatever the outcome, a caller that put a Messenger in the
 * intent extras gets a message telling whether exceptions remain. As an IntentService, it handles
 * intents one at a time on its worker thread.
 */
package com.mivivio.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.AppException;
import com.mivivio.models.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the collected app exceptions to the server on a separate handler thread.
 */
public class ReportExceptionsService extends IntentService {

    /**
     * Extras key under which a caller may pass a Messenger to hear back from onHandleIntent.
     */
    public static final String KEY_MESSENGER = "messenger";

    private static final String TAG = ReportExceptionsService.class.getSimpleName();

    private static final String URI = "v2/apperror/sendgroup";
    private static final String DEVICE_TYPE = "app";

    /**
     * Result text, compared ignoring case, that marks the upload as accepted.
     */
    private static final String JSON_SUCCESS = "error recorded successfully";

    public ReportExceptionsService() {
        super("ReportExceptionsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The copy fixes which exceptions are sent, so the later removeAll takes out exactly those
        // and keeps any that appear in the shared list meanwhile.
        List<AppException> exceptionsList = new ArrayList<AppException>(RuntimeData.getInstance().getAppExceptions());
        if (Utilities.isOnline(this) && exceptionsList.size() > 0) {
            // If processHttp throws or returns null or empty, the removal step is skipped and the
            // exceptions stay for a later run.
            String serverResult = "";
            try {
                MyHttpClient myHttpClient = new MyHttpClient();
                serverResult = myHttpClient.processHttp(MyHttpClient.METHOD_POST, Utilities.getApiHost(this), URI, createRequest(exceptionsList));
            } catch (Exception e) {
                MyLog.e(TAG, "onHandleIntent() Exception: " + e);
            }
            MyLog.e(TAG, "RESULT: " + serverResult);
            if (!TextUtils.isEmpty(serverResult)) {
                try {
                    JSONObject responseObject = new JSONObject(serverResult);
                    if (responseObject.has("result")) {
                        if (responseObject.getString("result").equalsIgnoreCase(JSON_SUCCESS)) {
                            RuntimeData.getInstance().getAppExceptions().removeAll(exceptionsList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle extra = intent.getExtras();
        if (extra != null) {
            Messenger messenger = (Messenger) extra.get(KEY_MESSENGER);
            if (messenger != null) {
                Message msg = Message.obtain();
                if (RuntimeData.getInstance().getAppExceptions().size() == 0) {
                    // arg1 is -1 when no exceptions remain and 1 otherwise; this reply is sent
                    // even when the device is offline or nothing was uploaded.
                    msg.arg1 = -1;
                } else {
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

    public String createRequest(List<AppException> exceptionsList) {
        // If the package lookup fails, appversion is sent as an empty string.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The transit id comes from a string resource, and the JSON is Uri-encoded before it is
        // appended after data= so that it survives form encoding.
        String request = "transitid=" + getResources().getString(R.string.transit_id) + "&data=";
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("deviceid", Utilities.getDeviceId(this));
            requestJson.put("devicetype", DEVICE_TYPE);
            requestJson.put("appversion", versionName);

            UserData userData = StoredData.getInstance(this).getUserData();

            if (userData.isLoggedIn()) {
                requestJson.put("deviceuser", userData.getEmail());
            } else {
                requestJson.put("deviceuser", "");
            }
            JSONArray errorsArray = new JSONArray();
            for (int x = 0, len = exceptionsList.size(); x < len; x++) {
                AppException exception = exceptionsList.get(x);
                JSONObject error = new JSONObject();
                error.put("errortype", exception.getErrorType());
                error.put("errordetail", exception.getErrorDetail());
                // Times go out in whole seconds, the milliseconds cut off: 1,500,000,000,999 ms
                // becomes 1,500,000,000.
                error.put("errordatetime", exception.getErrorDateTime().getTimeInMillis() / 1000);
                errorsArray.put(error);
            }
            requestJson.put("errors", errorsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyLog.e(TAG, "REQUEST: " + request + requestJson.toString());
        return request + Uri.encode(requestJson.toString());
    }
}
