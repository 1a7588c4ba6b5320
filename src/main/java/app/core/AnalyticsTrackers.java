/*
 * Keeps one process-wide registry of analytics trackers: initialize must run once before
 * getInstance, and getTracker then builds each target's tracker on its first request and returns
 * the cached one afterwards. Every entry point is synchronized, so concurrent first requests end
 * up sharing one tracker.
 */
package app.core;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import yinga.media.tz.R;

public final class AnalyticsTrackers {
    public static AnalyticsTrackers instance;
    public final Map<Target, Tracker> trackers = new HashMap<>();

    /**
     * A second call throws rather than replacing the instance, which would drop every tracker
     * already cached.
     */
    public static synchronized void initialize() {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers();
    }

    /**
     * Throws until initialize has run, so callers never get a null instance.
     */
    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    public synchronized Tracker getTracker(Context context, Target target) {
        if (!trackers.containsKey(target)) {
            // APP builds its tracker from the app_tracker XML resource; a target with no case here
            // falls to default and throws.
            switch (target) {
                case APP:
                    Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    trackers.put(target, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return trackers.get(target);
    }

    public enum Target {APP}
}
