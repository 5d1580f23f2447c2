/*
 * Stand-in for Google Analytics' Tracker, which no registry serves. It sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
