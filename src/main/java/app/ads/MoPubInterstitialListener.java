/*
 * Implements all five MoPub interstitial callbacks with empty bodies. Passing it as an
 * interstitial's listener therefore makes load, failure, show, click and dismiss events have no
 * effect.
 */
package app.ads;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public final class MoPubInterstitialListener implements MoPubInterstitial.InterstitialAdListener {
    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
    }
}
