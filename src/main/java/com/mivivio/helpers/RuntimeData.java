/*
 * Keeps session data in memory so screens in one process can share it, through a lazily created
 * singleton whose values all sit in static fields. Getters for the lists create an empty ArrayList
 * on first use and keep it, so they never return null and later calls return that same list. The
 * advertisement getter likewise builds a placeholder Advertisement from five null arguments. The
 * ticket, auth token, intent and account-info getters have no default and return null until set.
 * Setters store the given reference without copying, and storing null makes the next defaulting
 * getter build a fresh empty value.
 */
package com.mivivio.helpers;

import android.content.Intent;

import com.mivivio.models.AppException;
import com.mivivio.models.Ticket;
import com.mivivio.xml.data.Advertisement;
import com.mivivio.xml.data.BusAgency;
import com.mivivio.xml.data.Station;
import com.mivivio.xml.data.TransitMap;
import com.mivivio.xml.data.TransitStop;
import com.mivivio.xml.data.TripStep;

import java.util.ArrayList;
import java.util.List;

/**
 * The RuntimeData class stores user-session data within the MiviVio Android app process.<br>
 * It can be used for temporary storage (sharing) of data between different Android activities.<br>
 * Data is not preserved when Android closes the app's process.<br>
 * Not to be used for data that must be available between app sessions.<br>
 */
public class RuntimeData {
    /**
     * Instance handed out by getInstance; the data lives in the static fields below.
     */
    private static RuntimeData instance;
    private static List<TransitStop> transitStopsList;
    private static List<Station> stationsList;
    private static List<String> advisoriesList;
    private static List<TransitMap> mapsList;
    /**
     * Replaced by a placeholder built from nulls when first read while unset.
     */
    private static Advertisement advertisement;
    private static Ticket currentTicket;
    private static String googleAuthToken;
    /**
     * Holds the Intent object as given; nothing here reads its extras or starts it.
     */
    private static Intent googleIntent;
    private static String googleAccountInfo;
    private static List<BusAgency> busAgenciesList;
    private static List<TripStep> tripStepsList;
    private static List<AppException> appExceptionsList;
    private static List<String> appMessagesList;

    /**
     * Get instance of the MiviVio Runtime Data.<br>
     * Instance can be reset when necessary using reset().
     */
    public static RuntimeData getInstance() {
        // The first call creates the object; it is reused until reset assigns a new one.
        if (instance == null) {
            instance = new RuntimeData();
        }
        return instance;
    }

    /**
     * Reset the MiviVio Runtime Data instance.
     */
    public void reset() {
        instance = new RuntimeData();
    }

    // Transit Stops
    public List<TransitStop> getTransitStops() {
        // Same lazy pattern as every list getter here: build an empty ArrayList once and keep it.
        if (transitStopsList == null) {
            transitStopsList = new ArrayList<TransitStop>();
        }
        return transitStopsList;
    }
    public void setTransitStops(List<TransitStop> transitStops) {
        transitStopsList = transitStops;
    }

    // Stations
    public List<Station> getStations() {
        if (stationsList == null) {
            stationsList = new ArrayList<Station>();
        }
        return stationsList;
    }
    public void setStations(List<Station> stations) {
        stationsList = stations;
    }

    // Advisories
    public List<String> getAdvisories() {
        if (advisoriesList == null) {
            advisoriesList = new ArrayList<String>();
        }
        return advisoriesList;
    }
    public void setAdvisories(List<String> advisories) {
        advisoriesList = advisories;
    }

    // Maps
    public List<TransitMap> getMaps() {
        if (mapsList == null) {
            mapsList = new ArrayList<TransitMap>();
        }
        return mapsList;
    }
    public void setMaps(List<TransitMap> maps) {
        mapsList = maps;
    }

    // Advertisement
    public Advertisement getAdvertisement() {
        if (advertisement == null) {
            // Five null arguments produce a placeholder rather than null, so callers can call
            // methods on the result without a null check; what those methods then return depends
            // on Advertisement.
            advertisement = new Advertisement(null, null, null, null, null);
        }
        return advertisement;
    }
    public void setAdvertisement(Advertisement ad) {
        advertisement = ad;
    }

    // Current Ticket
    public Ticket getCurrentTicket() {
        // No default: null until setCurrentTicket is called.
        return currentTicket;
    }
    public void setCurrentTicket(Ticket ticket) {
        currentTicket = ticket;
    }

    // Google authentication token
    public String getGoogleAuthToken() {
        return googleAuthToken;
    }
    public void setGoogleAuthToken(String authToken) {
        googleAuthToken = authToken;
    }

    // Google intent
    public Intent getGoogleIntent() {
        return googleIntent;
    }
    public void setGoogleIntent(Intent intent) {
        googleIntent = intent;
    }

    // Google account info
    public String getGoogleAccountInfo() {
        return googleAccountInfo;
    }
    public void setGoogleAccountInfo(String accountInfo) {
        googleAccountInfo = accountInfo;
    }

    // Bus agency details
    public List<BusAgency> getBusAgencies() {
        if (busAgenciesList == null) {
            busAgenciesList = new ArrayList<BusAgency>();
        }
        return busAgenciesList;
    }
    public void setBusAgencies(List<BusAgency> agencies) {
        // Stores the list passed in, so the caller and later readers share one list object.
        busAgenciesList = agencies;
    }

    // Trip steps
    public List<TripStep> getTripSteps() {
        if (tripStepsList == null) {
            tripStepsList = new ArrayList<TripStep>();
        }
        return tripStepsList;
    }
    public void setTripSteps(List<TripStep> steps) {
        tripStepsList = steps;
    }

    // App exceptions
    public List<AppException> getAppExceptions() {
        // Callers can add exceptions straight to the returned list, since it is the stored one,
        // not a copy.
        if (appExceptionsList == null) {
            appExceptionsList = new ArrayList<AppException>();
        }
        return appExceptionsList;
    }

    public void setAppExceptions(List<AppException> exceptions) {
        appExceptionsList = exceptions;
    }

    // App messages
    public List<String> getAppMessages() {
        if (appMessagesList == null) {
            appMessagesList = new ArrayList<String>();
        }
        return appMessagesList;
    }

    /**
     * Null is accepted here; the next getAppMessages call then returns a new empty list.
     */
    public void setAppMessages(List<String> messages) {
        appMessagesList = messages;
    }

}
