/*
 * Unlike the keep-screen-on listener, it changes only visibility, so the screen flag is left as it
 * was.
 */
package app.ads;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

// Shows the ad container once loading finishes, whether it succeeded or failed
public final class ShowOnAdListener extends AdListener {
    public final ViewGroup container;

    public ShowOnAdListener(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void onAdFailedToLoad(int i) {
        // Any exception, including one from a null container, is discarded so the callback never
        // throws.
        try {
            container.setVisibility(View.VISIBLE);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            container.setVisibility(View.VISIBLE);
        } catch (Exception ignore) {
        }
    }
}
