/*
 * Keeps session data in memory so screens in one process can share it, through a lazily created
 * singleton whose values all sit in static fields. Each list or map getter creates an empty
 * ArrayList or HashMap on first use and keeps it, so it never returns null and later calls return
 * that same collection. The route details and schedule search cursor have no such default and stay
 * null until set. Setters store the given reference as is, including null, and after a null the
 * next defaulting getter builds a fresh empty collection.
 */
package com.mivivio.helpers;

import android.database.Cursor;

import com.mivivio.models.ArrivingStation;
import com.mivivio.xml.data.Branch;
import com.mivivio.xml.data.BusLocation;
import com.mivivio.xml.data.BusPredictionsGroup;
import com.mivivio.xml.data.BusRoute;
import com.mivivio.xml.data.BusRouteDetails;
import com.mivivio.xml.data.ChatStatus;
import com.mivivio.xml.data.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The NctdRuntimeData class stores user-session data within the MiviVio Android app process.<br>
 * It can be used for temporary storage (sharing) of data between different Android activities.<br>
 * Data is not preserved when Android closes the app's process.<br>
 * Not to be used for data that must be available between app sessions.<br>
 */
public class NctdRuntimeData {
    /**
     * The one object getInstance hands out; the data itself sits in the static fields below, not
     * in this object.
     */
    private static NctdRuntimeData instance;
    private static List<ArrivingStation> arrivingStationsList;
    private static List<BusRoute> busRoutesList;
    private static List<BusPredictionsGroup> busPredictionsList;
    private static BusRouteDetails busRouteDetails;
    private static Map<String,Branch> branchesHash;
    private static String scheduleSearchString;
    /**
     * Stored by reference only; nothing in this class closes or repositions the cursor.
     */
    private static Cursor scheduleSearchCursor;
    private static List<BusLocation> busLocationsList;
    private static List<ChatStatus> chatStatusList;
    private static List<Conversation.Comment> commentsList;

    /**
     * Get instance of the MiviVio Runtime Data.<br>
     * Instance can be reset when necessary using reset().
     */
    public static NctdRuntimeData getInstance() {
        // Created on the first call; later calls return the same object until reset assigns a new
        // one.
        if (instance == null) {
            instance = new NctdRuntimeData();
        }
        return instance;
    }

    /**
     * Reset the MiviVio Runtime Data instance.
     */
    public void reset() {
        instance = new NctdRuntimeData();
    }

    public Map<String,Branch> getBranches() {
        // Creates and keeps an empty map on first use, so this getter never returns null, even
        // after setBranches(null).
        if (branchesHash == null) {
            branchesHash = new HashMap<String,Branch>();
        }
        return branchesHash;
    }

    public void setBranches(Map<String,Branch> branches) {
        branchesHash = branches;
    }

    public String getScheduleSearchString() {
        // A missing search string becomes "" and is stored, so callers get a non-null value
        // without a prior set.
        if (scheduleSearchString == null) {
            scheduleSearchString = "";
        }
        return scheduleSearchString;
    }

    public void setScheduleSearchString(String searchString) {
        scheduleSearchString = searchString;
    }

    public Cursor getScheduleSearchCursor() {
        // No default: returns null until a cursor has been set.
        return scheduleSearchCursor;
    }

    public void setScheduleSearchCursor(Cursor cursor) {
        scheduleSearchCursor = cursor;
    }

    public List<ArrivingStation> getArrivingStations() {
        if (arrivingStationsList == null) {
            arrivingStationsList = new ArrayList<ArrivingStation>();
        }
        return arrivingStationsList;
    }

    public void setArrivingStations(List<ArrivingStation> stations) {
        // Keeps the caller's list object itself, not a copy, so later edits by either side are
        // seen by both.
        arrivingStationsList = stations;
    }

    public List<BusRoute> getBusRoutes() {
        if (busRoutesList == null) {
            busRoutesList = new ArrayList<BusRoute>();
        }
        return busRoutesList;
    }

    public void setBusRoutes(List<BusRoute> busRoutes) {
        busRoutesList = busRoutes;
    }

    public BusRouteDetails getBusRouteDetails() {
        // Returns null until set, unlike the list getters.
        return busRouteDetails;
    }

    public void setBusRouteDetails(BusRouteDetails busRouteDetailsValue) {
        busRouteDetails = busRouteDetailsValue;
    }

    public List<BusPredictionsGroup> getBusPredictions() {
        if (busPredictionsList == null) {
            busPredictionsList = new ArrayList<BusPredictionsGroup>();
        }
        return busPredictionsList;
    }

    public void setBusPredictions(List<BusPredictionsGroup> predictions) {
        busPredictionsList = predictions;
    }

    public List<BusLocation> getBusLocations() {
        if (busLocationsList == null) {
            busLocationsList = new ArrayList<BusLocation>();
        }
        return busLocationsList;
    }

    public void setBusLocations(List<BusLocation> locations) {
        busLocationsList = locations;
    }

    public List<ChatStatus> getChatStatus() {
        if (chatStatusList == null) {
            chatStatusList = new ArrayList<ChatStatus>();
        }
        return chatStatusList;
    }

    public void setChatStatus(List<ChatStatus> chatStatuses) {
        chatStatusList = chatStatuses;
    }

    public List<Conversation.Comment> getComments() {
        if (commentsList == null) {
            commentsList = new ArrayList<Conversation.Comment>();
        }
        return commentsList;
    }

    public void setComments(List<Conversation.Comment> comments) {
        commentsList = comments;
    }
}
