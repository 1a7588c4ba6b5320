// Stand-in for Firebase Remote Config: never fetches; answers from the app's XML defaults or values set by tests.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    public final Map<String, String> defaults = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        // Accepts true, 1, yes and on in any case; Firebase also accepts t and y.
        String v = getString(key).toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }

    public String getString(String key) {
        String v = values.get(key);
        if (v == null) v = defaults.get(key);
        return v == null ? "" : v;
    }

    /**
     * A test-only override absent from Firebase; getString prefers it over defaults.
     */
    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setDefaults(Context context, int xmlResId) {
        try {
            XmlResourceParser p = context.getResources().getXml(xmlResId);
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (e == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = p.getText();
                    else if ("value".equals(tag)) value = (value == null ? "" : value) + p.getText();
                } else if (e == XmlPullParser.END_TAG) {
                    if ("entry".equals(p.getName())) {
                        if (key != null) defaults.put(key.trim(), value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            p.close();
        } catch (Exception ignored) {
        }
    }
}
