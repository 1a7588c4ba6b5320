// Stand-in for Firebase Analytics: sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Ignored here; Firebase records the property.
     */
    public void setUserProperty(String name, String value) {
    }
}
