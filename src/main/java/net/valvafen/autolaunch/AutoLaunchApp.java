/*
 * Keeps one analytics tracker per TrackerName, created on first request and cached for the app's
 * lifetime. Both methods are synchronized on the application, so callers on different threads
 * share one tracker per name. setTrackerScreen only touches trackers that getTracker has already
 * made.
 */
package net.valvafen.autolaunch;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AutoLaunchApp extends Application {

    private static final String PROPERTY_ID = "UA-00000000-0";
    public static int GENERAL_TRACKER = 0;
    private static final String TAG = "AutoLaunchApp";
    public static boolean isGlobStarted = false;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            
            Tracker t = null;

            // APP_TRACKER and GLOBAL_TRACKER are configured from XML resources; any other name,
            // such as ECOMMERCE_TRACKER, is built from PROPERTY_ID.
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(R.xml.app_tracker);
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker(R.xml.global_tracker);
            else
                t = analytics.newTracker(PROPERTY_ID);

            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public synchronized Tracker setTrackerScreen(TrackerName name, String screenName)
    {
        Tracker t = null;
        // Returns null without creating anything when getTracker has not yet been called for this
        // name.
        if (mTrackers.containsKey(name))
        {
            t = mTrackers.get(name);
            t.setScreenName(screenName);
            mTrackers.put(name, t);
        }
        return t;
    }
}
