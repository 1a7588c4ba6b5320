// Stand-in for Google Analytics' Tracker: holds its config resource id; sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    public final int configResId;

    public Tracker(int configResId) {
        this.configResId = configResId;
    }
}
