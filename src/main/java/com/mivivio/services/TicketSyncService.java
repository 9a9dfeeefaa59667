/*
 * Uploads the queued ticket events kept in StoredData to the API in one POST and trims the queue
 * when the server answers with the expected result. onHandleIntent reads the queue, builds a JSON
 * body with createRequest, sends it through MyHttpClient and, on success, removes as many entries
 * as were sent. A caller that passed a Messenger in the extras is then told whether any events are
 * still queued. Intents are handled one at a time on the IntentService worker thread.
 */
package com.mivivio.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued ticket events to the server on a separate handler thread.
 */
public class TicketSyncService extends IntentService {

    /**
     * Extras key for an optional Messenger that receives the queue status.
     */
    public static final String KEY_MESSENGER = "messenger";

    private static final String TAG = TicketSyncService.class.getSimpleName();

    private static final String URI = "v2/ticketevents/sendgroupjson";

    /**
     * Value of the result field, compared ignoring case, that means the events were stored.
     */
    private static final String JSON_SUCCESS = "json success";
    private static final String RESULT = "result";

    private static final String DEVICE_TYPE = "app";

    public TicketSyncService() {
        super("TicketSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Ticket> ticketQueue = StoredData.getInstance(this).getTicketsQueue();
        // The size check also guards createRequest, which reads the first ticket.
        if (Utilities.isOnline(this) && ticketQueue.size() > 0) {
            String serverResult = "";
            try {
                MyHttpClient myHttpClient = new MyHttpClient();
                serverResult = myHttpClient.processHttp(MyHttpClient.METHOD_POST, Utilities.getApiHost(this), URI, createRequest(ticketQueue));
            } catch (Exception e) {
                MyLog.e(TAG, "onHandleIntent() Exception: " + e);
            }
            // A null or empty reply, or a throw from processHttp, leaves the queue untouched for
            // the next run.
            if (!TextUtils.isEmpty(serverResult)) {
                try {
                    JSONObject respObj = new JSONObject(serverResult);
                    if (respObj.has(RESULT)) {
                        if (respObj.getString(RESULT).equalsIgnoreCase(JSON_SUCCESS)) {
                            // Removal goes by count, not by identity: when 5 tickets were sent,
                            // removeTicketsQueue receives 5.
                            StoredData.getInstance(this).removeTicketsQueue(ticketQueue.size());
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
                if (StoredData.getInstance(this).getTicketsQueueSize() == 0) {
                    // arg1 is -1 for an empty queue and 1 otherwise, and it is sent whether or not
                    // an upload ran.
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

    public String createRequest(List<Ticket> ticketQueue) {
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The transit id of the first ticket is used for the whole batch, and the JSON after data=
        // is appended as is.
        String request = "transitid=" + ticketQueue.get(0).getTransitId() + "&data=";
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("deviceid", Utilities.getDeviceId(this));
            requestJson.put("devicetype", DEVICE_TYPE);
            requestJson.put("appversion", versionName);

            UserData userData = StoredData.getInstance(this).getUserData();
            // deviceuser is the logged-in email, or an empty string when no one is logged in.
            if (userData.isLoggedIn()) {
                requestJson.put("deviceuser", userData.getEmail());
            } else {
                requestJson.put("deviceuser", "");
            }

            JSONArray eventsArray = new JSONArray();
            int size = ticketQueue.size();
            for (int x = 0; x < size; x++) {
                Ticket ticket = ticketQueue.get(x);
                JSONObject event = new JSONObject();
                event.put("ticketgroupid", ticket.getTicketGroupId());
                event.put("memberid", ticket.getMemberId());
                // The event time is the activation time in whole seconds, the milliseconds cut
                // off: 2,000,000,000,500 ms gives 2,000,000,000.
                event.put("eventdatetime", ticket.getActivationDateTime().getTimeInMillis() / 1000);
                String eventType = ticket.getEventType();
                event.put("eventtype", eventType);

                // Only the "flag_time" event type gets the discrepancy text; any other type is
                // described as an activation.
                if (eventType.equals("flag_time")) {
                    event.put("eventdetail", "Activation attempt had timestamp discrepancy");
                } else {
                    event.put("eventdetail", "Ticket activated");
                }

                event.put("eventlat", ticket.getEventLat());
                event.put("eventlon", ticket.getEventLng());
                eventsArray.put(event);
            }
            requestJson.put("events", eventsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyLog.e(TAG, "REQUEST: " + request + requestJson.toString());
        return request + requestJson.toString();
    }
}
