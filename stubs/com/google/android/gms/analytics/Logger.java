// Stand-in for Google Analytics (not available on these machines): the level of Analytics' own log.
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
