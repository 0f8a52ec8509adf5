// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), whose
// implementation no registry here serves: hands out trackers that keep the hits sent to them.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    public final List<Tracker> trackers = new CopyOnWriteArrayList<>();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }
}
