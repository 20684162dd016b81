// Stand-in for the Google Analytics Tracker, which is not served here: logs each hit and keeps the last one for tests.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    public volatile Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(hit);
        if (screenName != null) h.put("screen", screenName);
        lastHit = h;
        Log.i("Analytics", trackingId + " " + h);
    }
}
