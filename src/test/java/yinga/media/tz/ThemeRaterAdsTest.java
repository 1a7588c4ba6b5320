/*
 * Checks three behaviours of MainActivity under Robolectric: the theme picker, the app rating
 * prompt and the ad setup. The helpers share the default SharedPreferences and Robolectric's
 * record of the latest dialog. rater seeds the launch count and first-launch time that the prompt
 * reads, and start builds a fresh activity. press clicks a dialog button, drains the main looper
 * and clears the dialog record, so a later dialog() call sees only newer dialogs. The prompt tests
 * count each start as one more launch on top of the seeded count.
 */
package yinga.media.tz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.ads.FacebookInterstitialListener;
import app.ads.FinishOnAdClosedListener;
import app.ads.MoPubInterstitialListener;
import app.ads.ShowOnAdListener;
import app.core.AnalyticsTrackers;
import app.core.AppPrefs;
import app.ui.entrylist.EntryListFragment2;
import app.ui.theme.AppTheme;
import feed.reader.app.ui.activities.MainActivity;

public class ThemeRaterAdsTest extends AppTestCase {
    /**
     * Milliseconds in a day, 24 × 3600 × 1000, used to move the first-launch time into the past.
     */
    static final long DAY = 86400000L;

    SharedPreferences p() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void rater(long count, long daysAgo) {
        // For example, rater(5, 4) stores count 5 and a first launch 345,600,000 ms before now.
        // commit writes synchronously, so the next start reads these values.
        p().edit().putLong("app_rater_launch_count", count).putLong("app_rater_date_first_launch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    static AlertDialog dialog() {
        // Null when no dialog has appeared since the last ShadowDialog.reset, which is how the
        // tests assert that no prompt was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int which) {
        AlertDialog d = dialog();
        d.getButton(which).performClick();
        // The click's follow-up work is posted to the main looper, so the dialog is only closed
        // once the looper has been drained.
        idle();
        assertFalse(d.isShowing());
        // Forgets the closed dialog, so a following assertNull(dialog()) judges only the starts
        // after this press.
        ShadowDialog.reset();
    }

    GridView themes(MainActivity a) {
        assertTrue(a.toolbar.getMenu().performIdentifierAction(R.id.action_themes, 0));
        idle();
        // The picker's GridView is the first child of the dialog's custom frame.
        return (GridView) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
    }

    /**
     * Asserts that only the item at index checked shows its check icon, then returns that icon's
     * colour filter so callers can compare the tint.
     */
    static PorterDuffColorFilter check(GridView g, int checked) {
        for (int i = 0; i < g.getChildCount(); i++) {
            assertEquals(i == checked, g.getChildAt(i).findViewById(R.id.icon).isShown());
        }
        return (PorterDuffColorFilter) ((ImageView) g.getChildAt(checked).findViewById(R.id.icon)).getColorFilter();
    }

    // Themes: a circle per AppTheme in its colour, check on the stored one; a tap stores it, moves the check, recolours bars and icons.
    @Test
    public void themePickStoresItMovesCheckAndRecolours() {
        MainActivity a = start();
        GridView g = themes(a);
        assertEquals(AppTheme.values().length, g.getChildCount());
        for (int i = 0; i < g.getChildCount(); i++) {
            // Each circle's fill colour must equal its AppTheme colour, in enum order.
            assertEquals(a.getColor(AppTheme.values()[i].colorRes), ((ShapeDrawable) g.getChildAt(i).findViewById(R.id.theme).getBackground()).getPaint().getColor());
        }
        // With no theme stored, the check sits on the first circle and is tinted white.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), check(g, 0));
        // Position 4 is AMBER, as the stored name below shows. The view, position and id arguments
        // all point at that item.
        g.performItemClick(g.getChildAt(4), 4, 4);
        idle();
        int amber = a.getColor(R.color.theme_amber), dark = a.getColor(R.color.grey_deepen);
        assertEquals("AMBER", p().getString("theme_app", ""));
        assertEquals(amber, ((ColorDrawable) a.toolbar.getBackground()).getColor());
        assertEquals(amber, ((ColorDrawable) a.tabs.getBackground()).getColor());
        // The menu icon's tint is read from its private bitmap state by reflection; on amber bars
        // the icons are expected in dark grey.
        Object icon = ReflectionHelpers.getField(a.toolbar.getMenu().findItem(R.id.action_toggle_layout).getIcon(), "mBitmapState");
        assertEquals(dark, ((ColorStateList) ReflectionHelpers.getField(icon, "mTint")).getDefaultColor());
        // Reopening the picker must show the check moved to item 4, tinted the same dark grey.
        assertEquals(new PorterDuffColorFilter(dark, PorterDuff.Mode.SRC_ATOP), check(themes(a), 4));
    }

    // Rating prompt: none at the 6th start, shown at the 7th after 3 days; rate opens the store. None within 3 days.
    @Test
    public void ratingPromptFromSeventhStartAfterThreeDays() {
        // With count 5 and four days, the next start is the 6th and shows nothing. The start after
        // that is the 7th, past three days, and shows the prompt with its rating bar.
        rater(5, 4);
        start();
        assertNull(dialog());
        start();
        assertNotNull(dialog().findViewById(R.id.rating_bar));
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button must open the store page for this package id.
        assertEquals("market://details?id=yinga.media.tz", shadowOf(app).getNextStartedActivity().getDataString());
        // Clearing the preferences drops the launch counts added by the starts above. Count 9 with
        // only two days since the first launch must still give no prompt.
        p().edit().clear().commit();
        rater(9, 2);
        start();
        assertNull(dialog());
    }

    // "Not now" only closes; "no thanks" stores the flag, which stops the prompt at later starts.
    @Test
    public void noThanksStopsPrompts() {
        rater(9, 4);
        start();
        // The neutral button leaves the disabled flag unset, so the next start prompts again, and
        // the negative press below needs that dialog.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(AppPrefs.isAppRaterDisabled(app));
        start();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppPrefs.isAppRaterDisabled(app));
        // Once the flag is stored, even a start past both thresholds shows no dialog.
        start();
        assertNull(dialog());
    }

    // Start-up and ads: APP tracker; the AdMob banner's failed load shows the container; interstitials get their listeners.
    @Test
    public void failedBannerLoadShowsEntryListContainer() {
        // Turning off the MoPub and Facebook banners leaves the AdMob banner. Its loadAd calls
        // onAdFailedToLoad(3) at once, after which the container is expected to be visible.
        FirebaseRemoteConfig.getInstance().set("show_mopub_banner_ad_entry_list", "false");
        FirebaseRemoteConfig.getInstance().set("show_facebook_banner_ad_entry_list", "false");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AnalyticsTrackers.getInstance().trackers.containsKey(AnalyticsTrackers.Target.APP));
        ViewGroup banner = c.get().findViewById(R.id.bannerLayoutBottom);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(((com.google.android.gms.ads.AdView) banner.getChildAt(0)).listener instanceof ShowOnAdListener);
        EntryListFragment2 f = (EntryListFragment2) c.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f.mInterstitialAd.listener instanceof FinishOnAdClosedListener);
        // The test relies on resume rereading these flags, so pause then resume makes the fragment
        // set up the MoPub interstitial.
        FirebaseRemoteConfig.getInstance().set("show_mopub_interstitial_entry_list", "true");
        c.pause().resume();
        assertTrue(f.mopubInterstitial.listener instanceof MoPubInterstitialListener);
        // MoPub is switched off before Facebook is switched on, so the next resume gives only the
        // Facebook interstitial and the assertion sees its listener.
        FirebaseRemoteConfig.getInstance().set("show_mopub_interstitial_entry_list", "false");
        FirebaseRemoteConfig.getInstance().set("show_fb_interstitial_entry_list", "true");
        c.pause().resume();
        assertTrue(f.facebookInterstitial.listener instanceof FacebookInterstitialListener);
    }
}
