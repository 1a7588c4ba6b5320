// Stand-in for the YouTube player API's intent helpers: builds plain intents for the YouTube app.
package e.c.b.d.i.h;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class s {
    public static Intent b(Context ctx, String channelId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + channelId));
        intent.setPackage(a(ctx));
        return a(intent, ctx);
    }

    public static String a(Context ctx) {
        return "com.google.android.youtube";
    }

    public static Intent a(Intent intent, Context ctx) {
        intent.putExtra("app_package", ctx.getPackageName());
        return intent;
    }
}
