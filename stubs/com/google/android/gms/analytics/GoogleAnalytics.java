/*
 * Stand-in for Google Analytics' GoogleAnalytics, which no registry serves: only what
 * AnalyticsTracker calls. It sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given XML configuration resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
