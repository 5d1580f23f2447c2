/*
 * Holds one process-wide analytics tracker in a static field, created lazily from the
 * R.xml.ga_tracker configuration.
 */
package com.jalrilor.mask;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.likethat.xvideoshot.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class AnalyticsTracker {
    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private static Tracker tracker;

    private AnalyticsTracker() {
    }

    // Synchronized so that concurrent first calls create only one tracker; every later call
    // returns at once. The application context is passed so the shared instance does not keep an
    // activity alive.
    public final synchronized void initTracker(Context context) {
        if (tracker != null) {
            return;
        }
        GoogleAnalytics instance = GoogleAnalytics.getInstance(context.getApplicationContext());
        tracker = instance.newTracker(R.xml.ga_tracker);
    }
}
