// Stand-in for Google Play services (not available on these machines): the activities that one
// detection found, carried in the intent that the device sends to the requested PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {

    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
    }

    /** Puts this result in the intent, where extractResult finds it. */
    public void putIn(Intent intent) {
        intent.putParcelableArrayListExtra(EXTRA_ACTIVITY_RESULT, probableActivities);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        ArrayList<DetectedActivity> activities = intent.getParcelableArrayListExtra(EXTRA_ACTIVITY_RESULT);
        return activities == null ? null : new ActivityRecognitionResult(activities);
    }

    public ArrayList<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
