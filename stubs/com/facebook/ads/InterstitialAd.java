// Stand-in for Facebook Audience Network's InterstitialAd: never shows an ad; its load reports no fill.
package com.facebook.ads;

import android.content.Context;
import java.util.EnumSet;

public class InterstitialAd implements Ad {
    public InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener l) {
        listener = l;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void loadAd(EnumSet<CacheFlag> flags) {
        // Fails synchronously; real loads call back later.
        listener.onError(this, new AdError(1001, "No fill"));
    }

    public void destroy() {
        listener = null;
    }
}
