// Stand-in for Firebase Analytics: keeps user properties in memory; sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    public final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<String, String>());

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
