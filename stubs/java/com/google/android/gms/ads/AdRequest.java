/*
 * Stand-in for the ad service's AdRequest (stubs/, see README): an empty request; no ad is fetched.
 */
package com.google.android.gms.ads;

/**
 * Builder has only build; the real one also takes keywords and test devices.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
