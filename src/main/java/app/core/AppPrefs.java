/*
 * Wraps the default SharedPreferences with one getter or setter per setting, turns the bundled
 * defaults JSON into categories, feeds and YouTube types, and connects ad views to their
 * listeners. Every getter reads the current stored value with a fixed default. Every setter writes
 * with apply(), which updates memory at once and saves to disk in the background. Per-item
 * settings append the numeric id to a base key. parseSources writes categories to the database as
 * it parses, so it must run off the main thread, while parseEntries only builds objects.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import app.ads.FinishOnAdClosedListener;
import app.ads.KeepScreenOnAdListener;
import app.ads.ShowOnAdListener;
import app.ads.ThemeConstants;
import app.core.db.AppDatabase;
import app.core.model.FeedCategory;
import app.core.model.FeedSource;
import app.data.model.FeedEntry2;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import yinga.media.tz.R;

/**
 * The app's settings, the defaults parser and the ad set-up helpers.
 */
public class AppPrefs {

    public static SharedPreferences prefs(Context context) {
        // Each call fetches the package's default preferences file, so all the helpers here read
        // and write one store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference or
        // the listener can stop firing.
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static boolean isAppRaterDisabled(Context context) {
        return prefs(context).getBoolean("is_disable_app_rater", false);
    }

    // "all_entries" or "unread"
    public static String getViewMode(Context context) {
        return prefs(context).getString("view_mode", "all_entries");
    }

    // true lists the oldest entries first
    public static boolean isSortByDate(Context context) {
        return prefs(context).getBoolean("sort_by_date", false);
    }

    public static String getLayoutType(Context context) {
        return prefs(context).getString("layout_type", "layout_type_list");
    }

    public static void setLayoutType(Context context, String layoutType) {
        prefs(context).edit().putString("layout_type", layoutType).apply();
    }

    public static String getLanguageCode(Context context) {
        return prefs(context).getString("feeds_language_code", "");
    }

    public static void setDefaultsVersion(Context context, int version) {
        prefs(context).edit().putInt("defaults_version", version).apply();
    }

    public static void setCategoryVisibility(Context context, int categoryId, boolean visible) {
        // The id is appended without a separator, so category 7 is stored under
        // "category_visibility7".
        prefs(context).edit().putBoolean("category_visibility" + categoryId, visible).apply();
    }

    public static void setCategoryOrder(Context context, int categoryId, int order) {
        prefs(context).edit().putInt("category_order" + categoryId, order).apply();
    }

    public static void saveLastPosition(Context context, int id, int position) {
        prefs(context).edit().putInt("last_position" + id, position).apply();
    }

    public static String getThemeName(Context context) {
        return prefs(context).getString("theme_app", ThemeConstants.lightBlueName);
    }

    public static boolean isYoutubeTermsAccepted(Context context) {
        return prefs(context).getBoolean("youtube_terms_and_privacy", false);
    }

    // index in pref_youtube_player_modes_entries: "0" YouTube app, "1" browser
    public static String getYoutubePlayerMode(Context context) {
        return prefs(context).getString("youtube_player_mode", "0");
    }

    public static void setYoutubePlayerMode(Context context, String mode) {
        prefs(context).edit().putString("youtube_player_mode", mode).apply();
    }

    public static void setYoutubeTypesUpdated(Context context, boolean updated) {
        prefs(context).edit().putBoolean("is_youtube_types_updated", updated).apply();
    }

    public static String getPageToken(Context context, int typeId) {
        return prefs(context).getString("page_token" + typeId, "");
    }

    public static void setPageToken(Context context, int typeId, String token) {
        prefs(context).edit().putString("page_token" + typeId, token).apply();
    }

    public static void setScrolledPosition(Context context, int typeId, int position) {
        prefs(context).edit().putInt("scrolled_position" + typeId, position).apply();
    }

    /**
     * Stores the language's categories and returns their feeds, each pointing at its category.
     */
    public static List<FeedSource> parseSources(AppDatabase db, JSONObject json) throws JSONException {
        List<FeedSource> sources = new ArrayList<>();
        JSONArray categories = json.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject categoryJson = categories.getJSONObject(i);
            FeedCategory category = new FeedCategory();
            category.name = categoryJson.getString("name");
            // The row id that Room returns for the new category becomes the category id of its
            // sources; the cast expects it to fit in an int.
            int categoryId = (int) db.feedDao().insertCategory(category);
            JSONArray sourcesJson = categoryJson.getJSONArray("sources");
            for (int j = 0; j < sourcesJson.length(); j++) {
                FeedSource source = new FeedSource();
                source.categoryId = categoryId;
                source.title = sourcesJson.getJSONObject(j).getString("title");
                source.url = sourcesJson.getJSONObject(j).getString("url");
                // Sources are only collected here, not inserted, and the caller stores them. A
                // missing key throws JSONException, and any categories already inserted by then
                // stay in the table.
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Returns the language's YouTube types.
     */
    public static List<FeedEntry2> parseEntries(JSONObject json) throws JSONException {
        List<FeedEntry2> types = new ArrayList<>();
        // optJSONArray yields null when "youtube" is absent, so the null check in the loop
        // condition returns an empty list.
        JSONArray youtube = json.optJSONArray("youtube");
        for (int i = 0; youtube != null && i < youtube.length(); i++) {
            FeedEntry2 type = new FeedEntry2();
            type.uniqueId = youtube.getJSONObject(i).getString("id");
            type.title = youtube.getJSONObject(i).getString("title");
            // A JSON true becomes 1 and false becomes 0; getBoolean also accepts the strings
            // "true" and "false".
            type.isChannel = youtube.getJSONObject(i).getBoolean("channel") ? 1 : 0;
            types.add(type);
        }
        return types;
    }

    public static void loadInterstitial(Activity activity, InterstitialAd interstitial, String adUnitId, boolean finishOnClose) {
        interstitial.setAdUnitId(adUnitId);
        // The listener is set before loadAd so that load and close events reach it.
        interstitial.setAdListener(new FinishOnAdClosedListener(finishOnClose, activity));
        interstitial.loadAd();
    }

    /**
     * Puts the banner in the activity's bottom banner layout, which shows once loading ends.
     */
    public static void loadBanner(Activity activity, AdView banner, String adUnitId) {
        // The activity layout must contain bannerLayoutBottom, or container is null and addView
        // fails.
        ViewGroup container = activity.findViewById(R.id.bannerLayoutBottom);
        banner.setAdUnitId(adUnitId);
        banner.setAdListener(new ShowOnAdListener(container));
        // An AdView can have only one parent, so adding a banner that is already placed elsewhere
        // throws IllegalStateException.
        container.addView(banner);
        banner.loadAd();
    }

    /**
     * Puts the banner in the ad container of a screen's view.
     */
    public static void setupAdView(Activity activity, View view, AdView banner) {
        ViewGroup container = view.findViewById(R.id.ad_container);
        // Here the unit id always comes from AdUnitIds, unlike loadBanner, which takes it as an
        // argument.
        banner.setAdUnitId(AdUnitIds.getBannerAdUnitId());
        banner.setAdListener(new KeepScreenOnAdListener(container));
        // The screen's view must contain ad_container, and the banner must not already have a
        // parent.
        container.addView(banner);
        banner.loadAd();
    }
}
