/*
 * Collects stateless static helpers for screen size, dp conversion, theme-derived colours, asset
 * reading, YouTube links and sharing. The colour helpers build on each other: getThemeColor
 * resolves the stored theme name through AppPrefs and AppTheme, useDarkIcons measures that
 * colour's luminance, and tintMenuItem uses the result to pick an icon tint. createShareBundle
 * writes the keys that showShareSheet later reads back.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import app.core.AppPrefs;
import app.ui.theme.AppTheme;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import yinga.media.tz.R;

/**
 * Small view, share and link helpers.
 */
public class UiUtils {

    public static boolean isTablet(Context context) {
        // The size bits of screenLayout run small 1, normal 2, large 3 and xlarge 4, so large and
        // xlarge both count as tablets and undefined (0) does not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getThemeColor(Context context) {
        // The stored theme name must match an AppTheme constant exactly, or Enum.valueOf throws
        // IllegalArgumentException.
        return ContextCompat.getColor(context, AppTheme.valueOf(AppPrefs.getThemeName(context)).colorRes);
    }

    // Light theme colours take dark icons and marks, dark ones white.
    public static boolean useDarkIcons(Context context) {
        // For example, white has luminance 1.0 and gets dark icons, and black has 0 and gets white
        // ones.
        return ColorUtils.calculateLuminance(getThemeColor(context)) > 0.5;
    }

    public static void tintMenuItem(Context context, MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() gives this icon its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            icon = DrawableCompat.wrap(icon.mutate());
            icon.setTint(ContextCompat.getColor(context, useDarkIcons(context) ? R.color.grey_deepen : android.R.color.white));
            item.setIcon(icon);
        }
    }

    // The swipe spinner takes the theme colour on a white disc.
    public static int getRefreshColor(Context context, boolean foreground) {
        // Returns a colour resource id, not a resolved colour, so the caller still has to resolve
        // it.
        return foreground ? AppTheme.valueOf(AppPrefs.getThemeName(context)).colorRes : android.R.color.white;
    }

    public static String readAssetFile(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters intact when they are
            // split across two 8 KB reads; a missing asset makes open throw.
            return out.toString("UTF-8");
        }
    }

    public static String getChannelUrl(String id) {
        return "https://www.youtube.com/channel/" + id;
    }

    public static String getPlaylistUrl(String id) {
        return "https://www.youtube.com/playlist?list=" + id;
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures, such as no app handling the URL, are only logged.
            e.printStackTrace();
        }
    }

    public static Bundle createShareBundle(String title, String text, String imageUrl, String link, String scheme) {
        Bundle bundle = new Bundle();
        // These are the keys that showShareSheet reads.
        bundle.putString("title", title);
        bundle.putString("text", text);
        bundle.putString("link", link);
        return bundle;
    }

    /**
     * Offers the shared title, text and link to the apps that take plain text.
     */
    public static void showShareSheet(Activity activity, FragmentManager fragmentManager, Bundle bundle) {
        StringBuilder message = new StringBuilder();
        for (String key : new String[]{"title", "text", "link"}) {
            String part = bundle.getString(key);
            if (!TextUtils.isEmpty(part)) {
                // Non-empty parts are joined with newlines, so title "A", empty text and link "L"
                // give "A\nL".
                message.append(message.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, bundle.getString("title"))
                .putExtra(Intent.EXTRA_TEXT, message.toString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share_with)));
    }
}
