// Stand-in for AdMob's InterstitialAd: never loads; its load reports no fill (error 3).
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public void loadAd() {
        listener.onAdFailedToLoad(3);
    }
}
