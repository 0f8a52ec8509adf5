// Stand-in for Google Analytics' Tracker: keeps each hit sent, stamped with the tracking id and
// the current screen name, in order, for a reader.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tracker {
    public final String trackingId;
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    private volatile String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", trackingId);
        if (screenName != null) hit.put("screen", screenName);
        hits.add(hit);
    }
}
