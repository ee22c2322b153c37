/*
 * Stand-in for the analytics service's GoogleAnalytics (stubs/, see README): takes the app's
 * opt-out choice; nothing is sent either way.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * setAppOptOut is ignored here; the real one stops all hits app-wide.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context ctx) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
    }
}
