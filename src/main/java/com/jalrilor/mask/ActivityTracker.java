/*
 * Keeps a stack of the app's started activities so other code can ask for the one in front. One
 * shared instance registers lifecycle callbacks on the application. Each start pushes the activity
 * and each stop removes it, so getTopActivity returns the most recently started activity that has
 * not yet stopped. register must run after MyApplication.onCreate has stored the application, or
 * the application lookup throws.
 */
package com.jalrilor.mask;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

public class ActivityTracker  {

    private static ActivityTracker instance;
    private Stack<Activity> activityStack = new Stack<>();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            pushActivity(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Removal is by identity, not by popping, because an outgoing activity usually stops
            // after the incoming one has started, so it sits below the top.
            popActivity(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public static ActivityTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    private void pushActivity(Activity activity) {
        activityStack.add(activity);
    }

    private void popActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public Activity getTopActivity() {
        // Returns null when no activity is started, for example while every activity of the app is
        // in the background.
        return activityStack == null || activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    public void register() {
        MyApplication.Companion.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void unregister() {
        MyApplication.Companion.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }


}
