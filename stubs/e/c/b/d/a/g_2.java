// Stand-in for AdMob's AdView: never shows an ad; its load reports no fill (error 3).
package e.c.b.d.a;

import android.content.Context;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdListener;

public class g_2 extends FrameLayout {
    public AdListener listener;

    public g_2(Context context) {
        super(context);
    }

    public void a() {
        listener = null;
    }

    public void b() {
    }

    public void c() {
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
