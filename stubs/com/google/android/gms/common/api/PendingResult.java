// Stand-in for Google Play services (not available on these machines): the result of a call,
// handed to its callback.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
