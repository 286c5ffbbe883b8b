/*
 * Gathers names and numbers that the app's components must agree on: the broadcast action and
 * extra the activities service sends, preference keys, message codes with their timeouts,
 * detection intervals and confidence thresholds. getActivityString turns a DetectedActivity type
 * code into a label from string resources.
 */
package net.valvafen.autolaunch;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.DetectedActivity;

/**
 * Defines app-wide constants and utilities
 */
public final class AutoLaunchConstants {
    public static final String PACKAGE_NAME = "net.valvafen.autolaunch";
    /**
     * AutoLaunchActivitiesService broadcasts under this action, and receivers must register for
     * the same string to get the list.
     */
    public static final String ACTIVITY_ACTION = PACKAGE_NAME + ".ACTIVITY_ACTION";
    /**
     * Key under which the broadcast carries the ArrayList of DetectedActivity objects.
     */
    public static final String ACTIVITY_EXTRA = PACKAGE_NAME + ".ACTIVITY_EXTRA";
    /**
     * These keys are built on PACKAGE_NAME, so each holds the full package prefix rather than the
     * bare suffix.
     */
    public static final String ACTIVITY_DRIVING_KEY = PACKAGE_NAME + ".ACTIVITY_DRIVING";
    public static final String ACTIVITY_DRIVING_TIME_KEY = PACKAGE_NAME + ".ACTIVITY_DRIVING_TIME";
    public static final String ACTIVITY_WALKING_KEY = PACKAGE_NAME + ".ACTIVITY_WALKING";
    public static final String ACTIVITY_WALKING_TIME_KEY = PACKAGE_NAME + ".ACTIVITY_WALKING_TIME";
    public static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".SHARED_PREFERENCES";
    public static final String PLUGINS_AUTO_LAUNCH =  "com.glob.plugins.AUTO_LAUNCH";
    public static final String GLOB_PACKAGE_NAME = "net.valvafen.rttraffic16:remote";
    public static final String GLOB_REMOTE_SERVICE_ACTION = "net.valvafen.rttraffic16.interfaces.REMOTE_SERVICE";
    public static final String GLOB_TTS_IS_AVAILABLE = "net.valvafen.rttraffic16.tts.IS_AVAILABLE";
    public static final String GLOB_TTS_STATUS = "net.valvafen.rttraffic16.tts.STATUS";
    /**
     * Distinct message codes; a handler receiving them tells them apart by these values, so they
     * must stay unique.
     */
    public static final int STOPSERVICE_MSG = 2000;
    public static final int STOPGLOB_MSG = 2001;
    public static final int STARTGLOB_MSG = 2002;
    public static final int STOPSERVICE_TIMEOUT = 10000;
    public static final int STOPGLOB_TIMEOUT = 1000;
    public static final int STARTGLOB_TIMEOUT = 500;
    public static final int WALKING_TIME = 90;
    public static final int LOG_LEVEL = 1;

    // Constants that define the activity detection interval
    public static final long DETECTION_INTERVAL_LOW = 0;
    /**
     * When used as the interval given to requestActivityUpdates, values are milliseconds: 15000 is
     * 15 seconds and 45000 is 45 seconds.
     */
    public static final long DETECTION_INTERVAL_MED = 15000;
    public static final long DETECTION_INTERVAL_HI = 45000;

    /**
     * Confidence from DetectedActivity runs from 0 to 100, so the HI levels sit at the top of that
     * range and the walking thresholds are lower than the driving ones at each level.
     */
    public static final int DRIVING_CONFIDENCE_LOW = 75;
    public static final int DRIVING_CONFIDENCE_MED = 90;
    public static final int DRIVING_CONFIDENCE_HI = 100;
    public static final int WALKING_CONFIDENCE_LOW = 50;
    public static final int WALKING_CONFIDENCE_MED = 65;
    public static final int WALKING_CONFIDENCE_HI = 100;
    public static final String PREFERENCE_FILE = "pref_autolaunch";

    /**
     * Private constructor to prevent the class from being instantiated,
     * since all the fields are static
     */
    private AutoLaunchConstants(){
    }

    /**
     * Returns a human-readable name for a DetectedActivity.
     */
    public static String getActivityString(Context context, int detectedActivityType)
    {
        Resources resources = context.getResources();
        // Covers each DetectedActivity type constant named below; any other code falls to default.
        switch(detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return resources.getString(R.string.on_bicycle);
            case DetectedActivity.ON_FOOT:
                return resources.getString(R.string.on_foot);
            case DetectedActivity.RUNNING:
                return resources.getString(R.string.running);
            case DetectedActivity.IN_VEHICLE:
                return resources.getString(R.string.in_vehicle);
            case DetectedActivity.STILL:
                return resources.getString(R.string.still);
            case DetectedActivity.TILTING:
                return resources.getString(R.string.tilting);
            case DetectedActivity.WALKING:
                return resources.getString(R.string.walking);
            case DetectedActivity.UNKNOWN:
                return resources.getString(R.string.unknown);
            default:
                // The fallback string is formatted with the raw type code, so an unlisted value
                // such as 99 still gets a label showing its number.
                return resources.getString(R.string.unidentifiable_activity, detectedActivityType);
        }
    }
}
