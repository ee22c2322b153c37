/*
 * Stand-in for the analytics service's Tracker (stubs/, see README): the app's screens hand it
 * their events; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * send drops every hit; the real Tracker dispatches it.
 */
public class Tracker {

    public void send(Map<String, String> params) {
    }
}
