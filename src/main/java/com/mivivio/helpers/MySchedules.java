package com.mivivio.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivivio.models.MySchedule;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The MySchedules class stores, retrieves, and otherwise manages the user's MySchedules.
 * To access MySchedules, getInstance() must be called first.
 */
public class MySchedules {
        /**
         * Key under which the schedule list is stored as one JSON string in the shared preferences
         * file.
         */
        private final static String MY_SCHEDULES = "mySchedules";

        /**
         * All state is static, so every caller shares one list and the most recently passed
         * Context.
         */
        private static Gson gson;
        private static Context context;
        private static SharedPreferences settings;
        private static MySchedules instance;
        private static SchedulesList schedulesList;

        /**
         * Inner class used as the Gson root object; its single list field is what gets serialized.
         */
        public class SchedulesList {
                public ArrayList<MySchedule> schedules = new ArrayList<MySchedule>();
        }

        /**
         * The Context is replaced on every call, while Gson is created only once, together with
         * the instance.
         */
        public static MySchedules getInstance(Context context) {
                if (instance == null) {
                        instance = new MySchedules();
                        gson = new Gson();
                }
                MySchedules.context = context;
                return instance;
        }

        public SchedulesList getMySchedules() {
                // Retrieve saved MySchedules instance, if it exists.
                settings = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                // An empty default means "never saved"; a stored empty string is treated the same
                // way.
                String json = settings.getString(MY_SCHEDULES, "");
                if (json.length() > 0) {
                        schedulesList = gson.fromJson(json, SchedulesList.class);
                } else {
                        // Not found, so create new MySchedules instance in schedulesList
                        schedulesList = new SchedulesList();
                        // Persists an empty list at once, so the next read finds stored JSON.
                        commitMySchedules();    // save new MySchedules
                }
                return schedulesList;
        }

        /**
         * Force assignment of MySchedules Array List, such as when user clears all My Schedules items.
         * @param schedules (ArrayList<MySchedule>)  New MySchedules items array replacing existing items, if any
         */
        public static void setMySchedules(ArrayList<MySchedule> schedules) {
                // Works on the list loaded by the last getMySchedules call; if none was loaded,
                // schedulesList is null. Nothing is saved until commitMySchedules runs.
                schedulesList.schedules = schedules;
        }

        /**
         * Save any changes to MySchedules.
         */
        public void commitMySchedules() {
                // Save updated MySchedules instance, since it has changed
                String json = gson.toJson(schedulesList);
                settings = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(MY_SCHEDULES, json);
                editor.commit();
        }

        /**
         * Completely remove MySchedules saved items.
         */
        public void removeMySchedules() {
                // The in-memory list is left unchanged.
                settings = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(MY_SCHEDULES);
                editor.commit();
        }

        /**
         * Get the active schedule.
         *
         * If there is a tie, pick the first one on the list.
         *
         * @return active schedule: MySchedule
         */
        public MySchedule getActiveSchedule() {
                // Reloads from storage on each call, so unsaved in-memory edits are replaced.
                getMySchedules();
                MySchedule schedule = null;
                ArrayList<MySchedule> schedules = schedulesList.schedules;
                switch (schedules.size()) {
                        case 0:
                                schedule = null;
                                break;

                        case 1:
                                schedule = schedules.get(0);
                                break;

                        default:
                                boolean firstTime = true;
                                boolean isFound = false;
                                int n = 0;
                                // Walks the list in order and stops at the first schedule whose
                                // time window holds the current time.
                                while (firstTime || !isFound) {
                                        firstTime = false;
                                        MySchedule curSchedule = schedules.get(n);
                                        Calendar now = Calendar.getInstance();
                                        // Times are encoded as HHMM integers, for example 14:35
                                        // becomes 1435, so minute order matches numeric order
                                        // within a day.
                                        int nowInt = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
                                        Calendar start = curSchedule.getDurationFrom();
                                        Calendar end = curSchedule.getDurationUntil();
                                        int startInt = start.get(Calendar.HOUR_OF_DAY) * 100 + start.get(Calendar.MINUTE);
                                        int endInt = end.get(Calendar.HOUR_OF_DAY) * 100 + end.get(Calendar.MINUTE);

                                        // When start equals end, the else branch applies, so the
                                        // window covers the whole day.
                                        if (startInt < endInt) {
                                                if (nowInt >= startInt && nowInt <= endInt) {
                                                        isFound = true;
                                                }
                                        } else {
                                                // Account for ends after midnight
                                                if (nowInt >= startInt || nowInt <= endInt) {
                                                        // Wrapping window, for example 2200 to 0130, matches
                                                        // 2300 and 0100 but not 1200.
                                                        isFound = true;
                                                }
                                        }

                                        // Go to the next one on the list, if more available, otherwise stop searching
                                        if (!isFound) {
                                                if (n < schedules.size() -1) {
                                                        n++;    // next
                                                } else {
                                                        // No active schedule can be found; fall back to the last one
                                                        isFound = true;
                                                }
                                        }
                                }
                                // If no window matches, n is the last index, so the last schedule
                                // is returned.
                                schedule = schedules.get(n);
                }

                return schedule;
        }
}
