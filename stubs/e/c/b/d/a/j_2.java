// Stand-in for AdMob's InterstitialAd: never loads; its load reports no fill (error 3).
package e.c.b.d.a;

import android.content.Context;
import com.google.android.gms.ads.AdListener;

public class j_2 {
    public AdListener listener;

    public j_2(Context context) {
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
