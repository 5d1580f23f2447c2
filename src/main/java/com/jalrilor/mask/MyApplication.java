/*
 * Sets up app-wide state when the process starts. It stores the application and its context in
 * static fields, starts analytics, enables vector resources, registers the activity tracker and
 * listens for finished system downloads. Other classes reach the stored objects through Companion,
 * whose getters throw NullPointerException if called before onCreate has run. When a download
 * completes, the receiver looks it up in DownloadManager and shows a snackbar only if it succeeded
 * into the configured download folder. onTerminate removes the receiver and tracker registrations.
 */
package com.jalrilor.mask;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AppCompatDelegate;

import com.likethat.xvideoshot.R;

import java.util.List;

public final class MyApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static Application application;
    public static final AppContexts Companion = new AppContexts();

    /**
     * Runs at construction, before onCreate.
     */
    private final SiteSettings config = AppConfigHolder.INSTANCE;
    private BroadcastReceiver downloadReceiver;

    /**
     * A static accessor that still needs an instance; it returns the settings object taken from
     * the holder when that instance was built.
     */
    public static final SiteSettings getConfig(MyApplication application) {
        return application.config;
    }

    public static final Context getAppContext() {
        return appContext;
    }

    public static final Application getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // Must be set before ActivityTracker.register below, which reads the application through
        // Companion and throws if it is still null.
        application = this;

        AnalyticsTracker.INSTANCE.initTracker(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        ActivityTracker.getInstance().register();

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager == null) return;
                DownloadManager.Query query = new DownloadManager.Query();
                // Narrows the query to the single download named by the id extra on the broadcast.
                query.setFilterById(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    if (isDownloadSuccessful(cursor)) {
                        IntentHelper.instance.showSnackbar(MyApplication.Companion.getContext(), R.string.download_completed);
                    }
                    // Closed on both outcomes, after the check has read the row.
                    cursor.close();
                }
            }

            // Success needs a row with STATUS_SUCCESSFUL, a local URI, and a parent folder equal
            // to the configured download folder, ignoring case. For example,
            // ".../Download/US/clip.mp4" has parent "US", which matches "us".
            private boolean isDownloadSuccessful(Cursor cursor) {
                // An empty cursor means no download has that id, so it counts as a failure.
                if (!cursor.moveToFirst()) {
                    return false;
                }
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                    return false;
                }
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null) {
                    Uri uri = Uri.parse(localUri);
                    List<String> pathSegments = uri.getPathSegments();
                    // Compare the download's parent folder with the configured value
                    String parentFolder = pathSegments.size() >= 2 ? pathSegments.get(pathSegments.size() - 2) : "";
                    if (!parentFolder.equalsIgnoreCase(config.getDownloadFolder())) return false;
                } else {
                    return false;
                }
                return true;
            }
        };

        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onTerminate() {
        // Unregisters in the reverse order of the registrations made in onCreate.
        unregisterReceiver(downloadReceiver);

        ActivityTracker.getInstance().unregister();

        super.onTerminate();
    }

    public static final class AppContexts {
        private AppContexts() {
        }

        public final Context getContext() {
            Context context = MyApplication.getAppContext();
            if (context == null) {
                // Thrown when onCreate has not yet stored the context, so early use fails at this
                // call rather than later with a null further on.
                throw new NullPointerException();
            }
            return context;
        }

        public final Application getApplication() {
            Application application = MyApplication.getApplication();
            if (application == null) {
                throw new NullPointerException();
            }
            return application;
        }
    }

}
