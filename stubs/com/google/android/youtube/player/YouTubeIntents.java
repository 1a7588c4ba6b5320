// Stand-in for the YouTube player API's intent helpers: builds plain intents for the YouTube app.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {
    public static Intent createChannelIntent(Context ctx, String channelId) {
        return forYoutubeApp(ctx, "https://www.youtube.com/channel/" + channelId);
    }

    public static Intent createOpenPlaylistIntent(Context ctx, String playlistId) {
        return forYoutubeApp(ctx, "https://www.youtube.com/playlist?list=" + playlistId);
    }

    private static Intent forYoutubeApp(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.google.android.youtube");
        intent.putExtra("app_package", ctx.getPackageName());
        return intent;
    }
}
