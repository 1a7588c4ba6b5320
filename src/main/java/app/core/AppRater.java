/*
 * Decides on each call whether to ask the user to rate the app, counting calls and recording the
 * first-call time in the default shared preferences. After at least seven calls and three days
 * since the first call, it shows a dialog. The rating bar and OK button open the store page, the
 * neutral button only closes the dialog, and the negative button sets the disable flag. The check
 * at the top goes through AppPrefs.isAppRaterDisabled.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import app.core.AppPrefs;

import yinga.media.tz.R;

public class AppRater {
    public AlertDialog dialog;
    public boolean disabled = false;
    public Context context;

    public AppRater(Context context) {
        this.context = context;
    }

    /**
     * force skips only the disabled check; the count and three-day thresholds still apply.
     */
    public void showRatingPrompt(boolean force) {
        if (!force && AppPrefs.isAppRaterDisabled(context)) {
            return;
        }
        // If reading fails, the count stays zero, so counting restarts at one.
        long launchCount = 0;
        try {
            launchCount = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong("app_rater_launch_count", 0);
        } catch(Exception e){
            e.printStackTrace();
        }
        // The count is incremented before the threshold check, so the seventh call is the first
        // that can show the dialog.
        launchCount++;

        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("app_rater_launch_count", launchCount).apply();
        } catch(Exception e){
            e.printStackTrace();
        }
        long dateFirstLaunch = 0;
        try {
            dateFirstLaunch = PreferenceManager.getDefaultSharedPreferences(context).getLong("app_rater_date_first_launch", 0);
        }catch (Exception e){ e.printStackTrace(); }
        // Zero means no time is stored, so this call becomes the first launch and the three-day
        // wait starts now.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("app_rater_date_first_launch", dateFirstLaunch).apply();
            } catch (Exception e){ e.printStackTrace();}
        }
        // 259200000 ms is 3 × 24 × 60 × 60 × 1000, or three days; a first launch at time T allows
        // the prompt from T + 259200000 once the count reaches 7. After both are met, every later
        // call shows it again until disabled.
        if (launchCount >= 7 && System.currentTimeMillis() >= dateFirstLaunch + ((long) 259200000)) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View ratingBar = layoutInflater.inflate(R.layout.rating_bar, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (ratingBar != null) {
                final RatingBar rBar = ratingBar.findViewById(R.id.rating_bar);
                if (rBar != null) {
                    // Any rating change opens the store, whatever value was chosen.
                    rBar.setOnRatingBarChangeListener((ratingBar1, v, fromUser) -> openStore());
                }
                // Use the inflated layout as the dialog's custom view
                builder.setView(ratingBar);
            }
            String title = context.getString(R.string.apprater_rate_this_app);
            builder.setTitle(title);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> openStore());
            builder.setNeutralButton(R.string.apprater_not_now, DialogDismisser.INSTANCE);
            builder.setNegativeButton(R.string.apprater_no_thanks, (dialog, which) -> {
                disable();
                try {
                    dialog.dismiss();
                } catch (Exception e) {/* Ignored */}
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sets the disable flag only while a network connection is active, so an offline user will be
     * prompted again. The store intent is tried either way, and any failure is swallowed.
     */
    public final void openStore() {
        boolean hasInternet = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    hasInternet = true;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        if (hasInternet) {
            disable();
        }
        try {
            String url = String.format("market://details?id=%s", context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception ignored) {}

        // Closes the prompt when reached from the rating bar or OK button; dialog stays null if no
        // prompt has been shown yet.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void disable() {
        if (!disabled) {
            try {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_disable_app_rater", true).apply();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
