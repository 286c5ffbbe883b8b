/*
 * Connects to Play services for activity recognition and, when auto-registration is on, asks for
 * updates at a fixed interval that are delivered to AutoLaunchActivitiesService.
 * buildGoogleApiClient must run before connecting, since the retry handler and the suspension
 * callback call connect on the client it creates. A successful connection leads to onConnected,
 * which files the update request, and its status then arrives in onResult. Failed connections are
 * retried twice, each after a two-second delay.
 */
package net.valvafen.autolaunch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;

public class AutoLaunchActivitiesTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    private Context aContext;
    private long aInterval = 0;
    private boolean bAutoRegister = false;
    public GoogleApiClient mGoogleApiClient;
    private static final String TAG = "AutoLaunchActTracker";

    private static final int GOOGLE_API_RETRY = 4000;
    private int GoogleApiRetriesCount = 1;

    /**
     * Leaves auto-registration off, so a connection made through this instance requests no
     * updates.
     */
    public AutoLaunchActivitiesTracker(Context context, long Interval) {
        aContext = context;
        aInterval = Interval;
    }

    public AutoLaunchActivitiesTracker(Context context, boolean AutoRegister, long Interval) {
        aContext = context;
        bAutoRegister = AutoRegister;
        aInterval = Interval;
    }
    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the ActivityRecognition API.
     */
    synchronized public void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(aContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(ActivityRecognition.API)
                .build();
    }

    public PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(aContext, AutoLaunchActivitiesService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls hand back a pending intent
        // matching earlier ones for the same service instead of creating new ones.
        return PendingIntent.getService(aContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // GOOGLE_API_RETRY is only a message code here; the delay is set where the message is
            // sent.
            if(msg.what==GOOGLE_API_RETRY){
                mGoogleApiClient.connect();
            }
        }
    };

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The count starts at 1, so failures at counts 1 and 2 each schedule a reconnect 2000 ms
        // later and a third failure schedules nothing; the count is never reset.
        if (GoogleApiRetriesCount < 3)
        {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GOOGLE_API_RETRY), 2000);
            GoogleApiRetriesCount++;
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Without auto-register, connecting requests nothing.
        if (bAutoRegister) {
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                    mGoogleApiClient,
                    aInterval,
                    getActivityDetectionPendingIntent()
            ).setResultCallback(this);
            Log.i(TAG, "Request auto start activity recognition");
        }
    }

    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            PreferenceManager.getDefaultSharedPreferences(aContext);

        } else {
            Log.e(TAG, "Error adding activity detection: " + status.getStatusMessage());
        }
    }
}
