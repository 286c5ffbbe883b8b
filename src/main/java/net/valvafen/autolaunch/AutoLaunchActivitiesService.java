/*
 * Receives intents carrying activity-recognition results, such as those fired by the pending
 * intent the tracker registers, and rebroadcasts the list of probable activities as an ArrayList
 * extra under ACTIVITY_ACTION. Intents without a result are dropped before anything is sent.
 */
package net.valvafen.autolaunch;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class AutoLaunchActivitiesService extends IntentService {

    protected static final String TAG 		= "AutoLaunchActService";

    public AutoLaunchActivitiesService()
    {
        // IntentService uses this name for its worker thread, so each intent is handled there, one
        // at a time, off the main thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extract the result if there is one
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) {
            return;
        }
        Intent localIntent = new Intent(AutoLaunchConstants.ACTIVITY_ACTION);
        // Get a list of the probable activities from the result
        ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

        Log.i(TAG, "activities detected");
        // Broadcast the list of detected activities.
        localIntent.putExtra(AutoLaunchConstants.ACTIVITY_EXTRA, detectedActivities);
        getApplicationContext().sendBroadcast(localIntent);
    }
}
