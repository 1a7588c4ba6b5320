// Stand-in for Facebook Audience Network's AdView: never shows an ad; stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    /**
     * Requests nothing; the real one loads an ad.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
