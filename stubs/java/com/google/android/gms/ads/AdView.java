/*
 * Stand-in for the ad service's AdView (stubs/, see README): a plain view that a layout can hold
 * and the app shows or hides; no ad is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * loadAd and lifecycle calls do nothing; the real AdView fetches and shows ads.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
