/*
 * Finishes the host activity when a Google Mobile Ads ad is closed, but only if finishOnClose was
 * true at construction; the load, open and failure callbacks do nothing.
 */
package app.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public final class FinishOnAdClosedListener extends AdListener {

    public final boolean finishOnClose;
    public final Activity activity;

    public FinishOnAdClosedListener(boolean finishOnClose, Activity activity) {
        this.finishOnClose = finishOnClose;
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        // When the flag is false, closing the ad leaves the activity running.
        if (finishOnClose) {
            activity.finish();
        }
    }

    @Override
    public void onAdFailedToLoad(int i) {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdOpened() {
    }
}
