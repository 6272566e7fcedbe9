// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: only logs.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public void reportActivityStart(Activity activity) {
        Log.i("GoogleAnalytics", "activity start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("GoogleAnalytics", "activity stop " + activity.getClass().getSimpleName());
    }

    /**
     * Ignores trackingId; the real tracker reports hits to that property.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
