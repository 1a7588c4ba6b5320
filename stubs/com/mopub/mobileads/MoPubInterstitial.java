// Stand-in for MoPub's MoPubInterstitial: never shows an ad; its load reports NO_FILL.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial i);

        void onInterstitialFailed(MoPubInterstitial i, MoPubErrorCode e);

        void onInterstitialShown(MoPubInterstitial i);

        void onInterstitialClicked(MoPubInterstitial i);

        void onInterstitialDismissed(MoPubInterstitial i);
    }

    public InterstitialAdListener listener;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener l) {
        listener = l;
    }

    public void setKeywords(String keywords) {
    }

    public void setUserDataKeywords(String keywords) {
    }

    /**
     * Reports NO_FILL before load returns; MoPub reports load results asynchronously.
     */
    public void load() {
        listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
    }

    public void destroy() {
        listener = null;
    }
}
