// Stand-in for Google Analytics (not available on these machines): a tracker keeps its hit
// parameters ("&tid" the tracking id, "&cd" the screen name, "&aip"...) and sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        params.put("&ate", enabled ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public String get(String key) {
        return params.get(key);
    }
}
