// Stand-in for Google Play services (not available on these machines): receives a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
