// Stand-in for Google Play services (not available on these machines): the result of a failed
// GoogleApiClient connection.
package com.google.android.gms.common;

public class ConnectionResult {
}
