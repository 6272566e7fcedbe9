package com.fennovo.bubble.breaker;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.ExecutorService;

/**
 * The application object named in the manifest. It keeps its instance for Helper and holds the
 * background executor and the analytics tracker.
 */
public class MyApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-0";

    /**
     * Runs background work such as score submission to the old host and the new-version check,
     * on the same pool as Helper's other background work.
     */
    public static ExecutorService executorService = Helper.executor;

    private static MyApplication instance;

    private Tracker tracker;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Created on first use and then shared by every event.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
