/*
 * Shows an ad container once a Google Mobile Ads load attempt ends. A failure also keeps the
 * screen on while the container is shown, and a success clears that flag again.
 */
package app.ads;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

// Listener for ads
public final class KeepScreenOnAdListener extends AdListener {

    public final ViewGroup container;

    public KeepScreenOnAdListener(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void onAdFailedToLoad(int i) {
        // Any exception from the view calls, including a null container, is logged and swallowed
        // so the ad callback never throws.
        try {
            container.setVisibility(View.VISIBLE);
            container.setKeepScreenOn(true);
        } catch (Exception e) {
            timber.log.Timber.d("onAdFailedToLoad() error= %s", e.getMessage());
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            container.setVisibility(View.VISIBLE);
            container.setKeepScreenOn(false);
        } catch (Exception e) {
            timber.log.Timber.d("onAdLoaded() error= %s", e.getMessage());
        }
    }
}
