/*
 * Stand-in for the analytics service's EasyTracker (stubs/, see README): one tracker for the
 * whole app; starting and stopping an activity's tracking records nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * activityStart and activityStop do nothing here; the real EasyTracker sends a screen view on
 * start.
 */
public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
