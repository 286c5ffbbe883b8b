// Stand-in for Google Play services (not available on these machines): the device's activity
// recognition keeps each requested PendingIntent with its interval until it is removed. A
// detection is sent to such a PendingIntent with an ActivityRecognitionResult in its intent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionApi {

    private static final Status NOT_CONNECTED = new Status(17, "GoogleApiClient is not connected yet.");

    private final Map<PendingIntent, Long> requests = new HashMap<PendingIntent, Long>();

    public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client,
            long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (!client.isConnected())
            return new PendingResult<Status>(NOT_CONNECTED);
        requests.put(callbackIntent, detectionIntervalMillis);
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
            PendingIntent callbackIntent) {
        if (!client.isConnected())
            return new PendingResult<Status>(NOT_CONNECTED);
        requests.remove(callbackIntent);
        return new PendingResult<Status>(Status.SUCCESS);
    }

    /** The interval kept for this PendingIntent, or null when no updates are requested for it. */
    public synchronized Long getDetectionInterval(PendingIntent callbackIntent) {
        return requests.get(callbackIntent);
    }
}
