/*
 * Shows feed entries in a ViewPager with one page per feed category, plus bottom banner ads and
 * interstitial ads chosen by remote config flags. onCreateView first installs a placeholder
 * adapter holding one AllEntriesFragment. onActivityCreated then starts LoadCategoriesTask, which
 * reads categories on a worker thread and swaps in a new FeedPagerAdapter on the main thread. A
 * change to a watched preference reloads the categories; a language change first runs
 * InitDefaultsTask to reseed the database and then reloads. The options menu writes the same
 * preferences, so menu actions reach the pager through preferenceListener rather than directly.
 */
package app.ui.entrylist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import feed.reader.app.MyApplication;

import app.core.AppPrefs;
import app.core.FeedRepository;
import app.core.db.EntryDao;
import app.core.db.FeedDao;
import app.core.model.FeedCategory;
import app.data.model.FeedEntry2;
import app.core.model.FeedSource;
import app.ads.FacebookInterstitialListener;
import app.ads.MoPubInterstitialListener;
import app.ads.UiUtils;
import app.callback.ToggleListener;

import yinga.media.tz.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Show feed entries
 */
public class EntryListFragment2 extends BaseFragment implements
        TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener {

    /**
     * Looked up in the host activity's view, not in this fragment's layout, so it stays null when
     * the activity has no tabs view.
     */
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public ToggleListener activityCallback;

    /**
     * Replaced as a whole object, never edited in place, by LoadCategoriesTask.onPostExecute; the
     * instance built in onCreateView is only a placeholder.
     */
    public FeedPagerAdapter adapter;
    /**
     * Read from the "position" argument or from saved state. A value of 1 allows the tabs to show,
     * it is passed on to each CategoryFragment, and the menu compares it with 2.
     */
    public int type;

    /**
     * At most one of the three banners is created in each onViewCreated, chosen by remote config
     * flags.
     */
    public MoPubView mopubBanner;
    public AdView fbBanner;
    public com.google.android.gms.ads.AdView adMobBanner;
    /**
     * Set only when a MoPub or Facebook banner is added, so onDestroyView clears the container
     * only in those two cases.
     */
    public RelativeLayout bannerLayout;

    /**
     * Pager index restored from saved state and applied after categories load; on a first creation
     * it stays 0.
     */
    public int currentTab;
    /**
     * Only one interstitial provider is loaded on each onResume; the other two fields keep
     * whatever they held before.
     */
    public MoPubInterstitial mopubInterstitial;
    public InterstitialAd facebookInterstitial;
    public com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes priority over arguments, because after recreation the saved "position"
        // and "currentItem" describe the last state shown.
        View rootView = inflater.inflate(R.layout.viewpager, container, false);

        // Restore fragment's state
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("position");
            currentTab = savedInstanceState.getInt("currentItem");
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                type = bundle.getInt("position");
            }
        }

        // Initialize Views
        viewPager = rootView.findViewById(R.id.view_pager);
        // Populate tabs
        adapter = new FeedPagerAdapter(k());

        // One page with an empty title keeps the pager non-empty until LoadCategoriesTask replaces
        // the adapter with the category pages.
        adapter.fragments.add(new AllEntriesFragment());
        adapter.titles.add("");
        viewPager.setAdapter(adapter);

        // Tabs are visible only when type is 1 and there is more than one tab. For example, type 1
        // with 3 tabs shows them, type 1 with 1 tab hides them, and type 0 always hides them.
        // LoadCategoriesTask repeats this rule, so change both places together.
        if (i() != null) {
            tabLayout = i().findViewById(R.id.tabs);
            if (tabLayout != null) {
                // setupWithViewPager builds the tabs from the adapter's page titles, so at this
                // point there is a single empty-titled tab and the rule below hides the bar.
                tabLayout.setupWithViewPager(viewPager);
                // Register this fragment as tab selection listener once
                tabLayout.addOnTabSelectedListener(this);
                if (1 == type) {
                    if (tabLayout.getTabCount() > 1) {
                        tabLayout.setVisibility(View.VISIBLE);
                    } else {
                        tabLayout.setVisibility(View.GONE);
                    }
                } else {
                    tabLayout.setVisibility(View.GONE);
                }
            }
        }

        // Show the first tab on init
        viewPager.setCurrentItem(0);

        return rootView;
    }

    /**
     * The category load starts here once per activity creation, after onCreateView has set
     * viewPager and tabLayout, which the task's onPostExecute uses.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadCategories();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement ToggleListener, the cast throws, the exception is
            // only logged, and activityCallback is left unchanged.
            activityCallback = (ToggleListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // preferenceListener is a field rather than a new lambda, so the instance registered here
        // is the same object on every attach.
        AppPrefs.registerListener(i(), preferenceListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);

        if (i() != null) {
            // The activity's bottom banner container is emptied before onViewCreated adds a new
            // banner. The local variable here does not set the bannerLayout field.
            RelativeLayout bannerLayout = i().findViewById(R.id.bannerLayoutBottom);
            if (bannerLayout != null) {
                bannerLayout.removeAllViews();
            }
        }
    }

    /**
     * Runs for every preference change that AppPrefs reports and ignores keys outside the watched
     * list.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        // Only react to the preferences this list depends on
        List<String> watchedPrefs = Arrays.asList("feeds_language_code",
                "layout_type",
                "view_mode",
                "sort_by_date",
                "global_refresh");
        // A language change rebuilds the database contents through InitDefaultsTask, and that task
        // reloads the categories when it finishes. The other watched keys only need the categories
        // and pages rebuilt.
        if (watchedPrefs.indexOf(key) != -1) {
            switch (key) {
                case "feeds_language_code":
                    // Need to load language Feeds
                    new InitDefaultsTask(EntryListFragment2.this).execute();
                    break;
                case "layout_type":
                case "view_mode":
                case "sort_by_date":
                case "global_refresh":
                    // Any of the prefs has changed, refresh
                    loadCategories();
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys that onCreateView reads back. viewPager is set in
        // onCreateView, so this depends on the view having been created.
        outState.putInt("position", type);
        outState.putInt("currentItem", viewPager.getCurrentItem());
    }

    @Override
    public void onDestroyView() {
        // Banner views are removed and the tab listener detached before super.onDestroyView, while
        // the views are still in place. Each step has its own exception handling, so a failure is
        // only logged.
        try {
            if (bannerLayout != null) {
                bannerLayout.removeAllViews();
            }
            // The tab bar stays with the activity, so this fragment stops listening to it.
            if (tabLayout != null) {
                tabLayout.removeOnTabSelectedListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();

        try {
            // MoPub objects are destroyed and nulled with the view, so the next onResume builds a
            // new MoPub interstitial instead of reusing a destroyed one.
            if (mopubInterstitial != null) {
                mopubInterstitial.destroy();
                mopubInterstitial = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (mopubBanner != null) {
                mopubBanner.destroy();
                mopubBanner = null;
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDestroy() {
        // The AdMob banner and the Facebook objects live until onDestroy. Each destroy has its own
        // try block, so one failure does not skip the others.
        try {
            if (adMobBanner != null) {
                adMobBanner.destroy();
            }
        } catch (Exception ignored) {
        }

        try {
            if (fbBanner != null) {
                fbBanner.destroy();
                fbBanner = null;
            }
        } catch (Exception ignored) {

        }

        try {
            if (facebookInterstitial != null) {
                facebookInterstitial.destroy();
                facebookInterstitial = null;
            }
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            // The AdMob banner is paused before super.onPause; onResume resumes it after the
            // interstitial work.
            if (adMobBanner != null) {
                adMobBanner.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Picks exactly one interstitial provider in priority order: MoPub if its flag is
            // true, otherwise Facebook if its flag is true, otherwise AdMob. Both flags fall back
            // to false when remote config throws, so a failing config leads to the AdMob path.
            if (i() != null) {
                // Interstitial
                boolean showMopubInterstitial;
                try {
                    showMopubInterstitial = FirebaseRemoteConfig.getInstance().getBoolean("show_mopub_interstitial_entry_list");
                } catch (Exception e) {
                    showMopubInterstitial = false;
                    e.printStackTrace();
                }
                if (showMopubInterstitial) {
                    // An existing MoPub interstitial is reused, but the listener is set again and
                    // load is called on every resume.
                    if (mopubInterstitial == null) {

                        String appId = "";
                        try {
                            String remoteId = FirebaseRemoteConfig.getInstance().getString("mopub_interstitial_id_entry_list");
                            // The remote id replaces the default only when it is not blank after
                            // trimming. For example, "  " keeps the default and " abc " is used
                            // unchanged, including its spaces.
                            if (!TextUtils.isEmpty(remoteId.trim())) {
                                appId = remoteId;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mopubInterstitial = new MoPubInterstitial(i(), appId);
                    }
                    mopubInterstitial.setInterstitialAdListener(new MoPubInterstitialListener());
                    mopubInterstitial.setKeywords(null);
                    mopubInterstitial.setUserDataKeywords(null);
                    mopubInterstitial.load();
                } else {
                    boolean showFacebookInterstitial;
                    try {
                        showFacebookInterstitial = FirebaseRemoteConfig.getInstance().getBoolean("show_fb_interstitial_entry_list");
                    } catch (Exception e) {
                        showFacebookInterstitial = false;
                        e.printStackTrace();
                    }
                    if (showFacebookInterstitial) {
                        // The Facebook interstitial is destroyed and rebuilt on every resume, so
                        // each resume starts a new load with video caching.
                        if (facebookInterstitial != null) {
                            facebookInterstitial.destroy();
                            facebookInterstitial = null;
                        }
                        String appId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
                        try {
                            String remoteId = FirebaseRemoteConfig.getInstance().getString("facebook_interstitial_id_entry_list");
                            if (!TextUtils.isEmpty(remoteId.trim())) {
                                appId = remoteId;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        facebookInterstitial = new InterstitialAd(i(), appId);
                        facebookInterstitial.setAdListener(new FacebookInterstitialListener());
                        if (!facebookInterstitial.isAdLoaded()) {
                            facebookInterstitial.loadAd(EnumSet.of(CacheFlag.VIDEO));
                        }
                    } else {
                        // A new AdMob interstitial object is created on each resume and passed to
                        // AppPrefs.loadInterstitial together with the resolved unit id.
                        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(i());

                        String appId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
                        try {
                            String remoteId = FirebaseRemoteConfig.getInstance().getString("admob_interstitial_id_entry_list");
                            if (!TextUtils.isEmpty(remoteId.trim())) {
                                appId = remoteId;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AppPrefs.loadInterstitial(i(), mInterstitialAd, appId, false);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Runs in its own try block, so the banner resumes even if the interstitial code threw.
        try {
            if (adMobBanner != null) {
                adMobBanner.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // Banner choice: the master flag, the MoPub flag and the Facebook flag all default to
            // true when remote config throws, so a config failure ends up on the MoPub path. The
            // whole method sits in one try block whose exceptions are ignored, so any failure
            // means no banner.
            if (i() != null) {
                boolean showBannerAd;
                try {
                    showBannerAd = FirebaseRemoteConfig.getInstance().getBoolean("show_banner_ads_entry_list");
                } catch (Exception e) {
                    showBannerAd = true;
                    e.printStackTrace();
                }
                if (showBannerAd) {
                    boolean showMopubBanner;
                    try {
                        showMopubBanner = FirebaseRemoteConfig.getInstance().getBoolean("show_mopub_banner_ad_entry_list");
                    } catch (Exception e) {
                        showMopubBanner = true;
                        e.printStackTrace();
                    }
                    if (showMopubBanner) {
                        mopubBanner = new MoPubView(i());
                        String appId = "";
                        try {
                            String remoteId = FirebaseRemoteConfig.getInstance().getString("mopub_banner_id_entry_list");
                            if (!TextUtils.isEmpty(remoteId.trim())) {
                                appId = remoteId;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mopubBanner.setAdUnitId(appId);
                        mopubBanner.setKeywords(null);
                        mopubBanner.setUserDataKeywords(null);
                        mopubBanner.loadAd();
                        // The banner goes into the activity's bottom container, not into this
                        // fragment's view. That is why onCreate and onDestroyView empty that
                        // container.
                        bannerLayout = i().findViewById(R.id.bannerLayoutBottom);
                        bannerLayout.addView(mopubBanner);
                    } else {
                        boolean showFacebookBanner = true;
                        try {
                            showFacebookBanner = FirebaseRemoteConfig.getInstance().getBoolean("show_facebook_banner_ad_entry_list");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (showFacebookBanner) {
                            String appId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
                            try {
                                String remoteId = FirebaseRemoteConfig.getInstance().getString("facebook_banner_id_entry_list");
                                if (!TextUtils.isEmpty(remoteId.trim())) {
                                    appId = remoteId;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Tablets, as reported by UiUtils.isTablet, get the 90-high Facebook
                            // banner and other devices get the 50-high one.
                            AdSize size = AdSize.BANNER_HEIGHT_50;
                            if (UiUtils.isTablet(i())) {
                                size = AdSize.BANNER_HEIGHT_90;
                            }
                            fbBanner = new AdView(i(), appId, size);
                            fbBanner.loadAd();
                            bannerLayout = i().findViewById(R.id.bannerLayoutBottom);
                            bannerLayout.addView(fbBanner);
                        } else {
                            // The AdMob banner is not added to bannerLayout here; the new view and
                            // its unit id are passed to AppPrefs.loadBanner.
                            adMobBanner = new com.google.android.gms.ads.AdView(i());

                            String appId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
                            try {
                                String remoteId = FirebaseRemoteConfig.getInstance().getString("admob_banner_id_entry_list");
                                if (!TextUtils.isEmpty(remoteId.trim())) {
                                    appId = remoteId;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            AppPrefs.loadBanner(i(), adMobBanner, appId);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Each call starts a separate task. If calls overlap, the task that finishes last sets the
     * adapter that stays.
     */
    public void loadCategories() {
        new LoadCategoriesTask(EntryListFragment2.this).execute();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting the current tab forwards its index to the host with false. This needs
        // activityCallback to have been set in onAttach.
        activityCallback.onToggle(tab.getPosition(), false);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager in step with the tab the user taps.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Do nothing
    }

    @Override
    public void onPageScrollStateChanged(int position) {
        // Do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        try {
            // If inflation fails the error is only logged, and onPrepareOptionsMenu finds no
            // items, so each findItem check returns null.
            menuInflater.inflate(R.menu.menu_entry_list, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Language option
        MenuItem item = menu.findItem(R.id.action_language);
        if (item != null) {
            // The language item is hidden unless remote config enables it; a config failure hides
            // it.
            boolean isLanguageOptionEnabled;
            try {
                isLanguageOptionEnabled = FirebaseRemoteConfig.getInstance().getBoolean("is_enable_feed_language_option");
            } catch (Exception e) {
                isLanguageOptionEnabled = false;
                e.printStackTrace();
            }
            item.setVisible(isLanguageOptionEnabled);
        }

        // Layout icon
        item = menu.findItem(R.id.action_toggle_layout);
        if (item != null) {
            // The icon shows the layout the next tap will switch to. list shows the double icon,
            // double shows large, and large shows list, which matches the cycle in
            // onOptionsItemSelected. An unknown value leaves the icon as inflated.
            final String layoutType = AppPrefs.getLayoutType(i());
            if ("layout_type_list".equals(layoutType)) {
                item.setIcon(R.drawable.ic_layout_double);
            } else if ("layout_type_double".equals(layoutType)) {
                item.setIcon(R.drawable.ic_layout_large);
            } else if ("layout_type_large".equals(layoutType)) {
                item.setIcon(R.drawable.ic_layout_list);
            }
            UiUtils.tintMenuItem(i(), item);


            // Unlike the language option, the layout toggle stays visible when remote config
            // throws.
            boolean isEnableLayoutToggle;
            try {
                isEnableLayoutToggle = FirebaseRemoteConfig.getInstance().getBoolean("is_enable_layout_toggle");
            } catch (Exception e) {
                isEnableLayoutToggle = true;
                e.printStackTrace();
            }
            item.setVisible(isEnableLayoutToggle);
        }

        item = menu.findItem(R.id.menu_refresh);
        if (item != null) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.action_mark_all_as_read);
        if (item != null) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.action_toggle_unread);
        if (item != null) {
            // Title and icon describe the action a tap will take. In "unread" mode the item offers
            // "view all", and in any other mode it offers "only unread".
            if ("unread".equals(AppPrefs.getViewMode(i()))) {
                item.setTitle(R.string.action_view_all).setIcon(R.drawable.ic_visibility_white_24dp);
                UiUtils.tintMenuItem(i(), item);
            } else {
                item.setTitle(R.string.action_view_only_unread).setIcon(R.drawable.ic_visibility_off_white_24dp);
            }
            // Hide item for list type 2
            item.setVisible(2 != type);
            item.setVisible(false);
        }

        item = menu.findItem(R.id.action_sort_by_date);
        if (item != null) {
            item.setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_language:
                if (i() == null) {
                    return false;
                }

                // Filled in parallel with titles, so position n in the dialog matches id n in this
                // list. The click handler uses this to map the chosen row back to an id.
                final List<String> selectedIdsSet = new ArrayList<>();
                try {
                    String remoteJson;
                    try {
                        remoteJson = FirebaseRemoteConfig.getInstance().getString("default_feeds_json");
                    } catch (Exception e) {
                        remoteJson = "";
                        e.printStackTrace();
                    }

                    // An empty remote value, including one replaced after an exception, falls back
                    // to the bundled default_feeds.json. Both sources must contain a "defaults"
                    // array whose objects have "id" and "name".
                    if (TextUtils.isEmpty(remoteJson)) {
                        // Load local default feeds
                        remoteJson = UiUtils.readAssetFile(i(), "default_feeds.json");
                    }

                    JSONObject defaultsJson = new JSONObject(remoteJson);
                    JSONArray defaults = defaultsJson.getJSONArray("defaults");
                    // Title for AlertDialog display
                    String[] titles = new String[defaults.length()];
                    for (int i = 0; i < defaults.length(); i++) {
                        selectedIdsSet.add(defaults.getJSONObject(i).getString("id"));
                        titles[i] = defaults.getJSONObject(i).getString("name");
                    }

                    String selected = AppPrefs.getLanguageCode(i());
                    // The current language code is preselected. For example, with ids [a, b, c]
                    // and a current code b the dialog opens on row 1; an unknown code opens on row
                    // 0.
                    int selectedIndex = 0;
                    if (selectedIdsSet.contains(selected)) {
                        selectedIndex = selectedIdsSet.indexOf(selected);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(i());
                    builder.setTitle(c(R.string.pref_title_post_language));
                    final int finalSelectedIndex = selectedIndex;
                    DialogInterface.OnClickListener listener = (dialog, index) -> {
                        // Tapping the row that is already selected only cancels. Any other row
                        // writes feeds_language_code, which preferenceListener answers by running
                        // InitDefaultsTask.
                        if (finalSelectedIndex == index) {
                            dialog.cancel();
                        } else {
                            // Set the new language code
                            try {
                                PreferenceManager.getDefaultSharedPreferences(i()).edit()
                                        .putString("feeds_language_code", selectedIdsSet.get(index)).apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Track language feeds
                            try {
                                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(i());
                                analytics.setUserProperty("feeds_language", selectedIdsSet.get(index));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    };
                    // Single-choice list of languages
                    builder.setSingleChoiceItems(titles, selectedIndex, listener);
                    // A JSON or asset error anywhere above is swallowed, so no dialog appears, but
                    // the item is still reported as handled.
                    builder.show();
                } catch (Exception ignored) {
                }
                return true;
            case R.id.action_toggle_unread:
                // The unread counts are refreshed on a plain background thread. Only after that is
                // view_mode flipped on the UI thread: "unread" becomes "all_entries" and any other
                // value becomes "unread". The menu is then invalidated so onPrepareOptionsMenu
                // redraws the item.
                new Thread(() -> {
                    if (i() != null) {
                        try {
                            ((MyApplication) i().getApplicationContext()).getRepository().refreshUnreadCounts();
                            i().runOnUiThread(() -> {
                                // Toggle view mode
                                String viewMode = AppPrefs.getViewMode(i());
                                try {
                                    PreferenceManager.getDefaultSharedPreferences(i()).edit()
                                            .putString("view_mode", "unread".equals(viewMode) ? "all_entries" : "unread")
                                            .apply();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (i() != null) {
                                    i().invalidateOptionsMenu();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            case R.id.action_toggle_layout:
                // Read the current layout type
                final String layoutType = AppPrefs.getLayoutType(i());
                // Switch to the next layout type
                if ("layout_type_list".equals(layoutType)) {
                    AppPrefs.setLayoutType(i(), "layout_type_double");
                } else if ("layout_type_double".equals(layoutType)) {
                    AppPrefs.setLayoutType(i(), "layout_type_large");
                } else if ("layout_type_large".equals(layoutType)) {
                    AppPrefs.setLayoutType(i(), "layout_type_list");
                }
                return true;
            case R.id.action_sort_by_date:
                // Toggle sorting by date
                boolean sortByDate = !AppPrefs.isSortByDate(i());
                try {
                    PreferenceManager.getDefaultSharedPreferences(i()).edit().putBoolean("sort_by_date", sortByDate).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Pages come from two parallel lists, and page n uses fragments[n] and titles[n]. Always
     * append to both lists together, or getPageTitle reads past the end of titles.
     */
    public static class FeedPagerAdapter extends FragmentStatePagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();

        public final List<String> titles = new ArrayList<>();

        public FeedPagerAdapter(FragmentManager fm) {
            // Behavior 1: only the current fragment is resumed
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in advance instead of creating one, so the adapter may be
            // asked for the same object again after its state was saved.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a running task does not keep a destroyed
     * fragment in memory. Each step first checks that the fragment is still reachable.
     */
    public static class LoadCategoriesTask extends AsyncTask<Void, Void, List<FeedCategory>> {

        public WeakReference<EntryListFragment2> fragmentRef;

        public LoadCategoriesTask(EntryListFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<FeedCategory> doInBackground(Void... params) {
            try {
                EntryListFragment2 fragment = fragmentRef.get();
                if (fragment != null && fragment.u() && fragment.i() != null) {
                    // Runs on the AsyncTask worker thread. A null return, caused by a fragment
                    // failing the checks or by a repository error, makes onPostExecute do nothing.
                    return ((MyApplication) fragment.i().getApplicationContext()).getRepository().getCategories();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(List<FeedCategory> result) {
            try {
                EntryListFragment2 fragment = fragmentRef.get();
                if (fragment != null && fragment.u() && result != null) {
                    // A fresh adapter is built on each load and then set on the pager; the old
                    // adapter's lists are never edited.
                    fragment.adapter = new FeedPagerAdapter(fragment.k());

                    // With no categories, the single all-entries page from onCreateView is rebuilt
                    // so the pager is never empty.
                    if (result.isEmpty()) {
                        // Create only one fragment if no categories exist
                        AllEntriesFragment feedEntriesFragment = new AllEntriesFragment();
                        fragment.adapter.fragments.add(feedEntriesFragment);
                        fragment.adapter.titles.add("");
                    } else {
                        boolean isShowFeedCategories;
                        try {
                            isShowFeedCategories = FirebaseRemoteConfig.getInstance().getBoolean("is_show_feed_categories");
                        } catch (Exception e) {
                            isShowFeedCategories = true;
                            e.printStackTrace();
                        }

                        // When the flag is true, or remote config fails, there is one page per
                        // category in repository order. Otherwise only the first category gets a
                        // page. moveNext is false for the first page only; for example, 3
                        // categories give false, true, true.
                        if (isShowFeedCategories) {
                            for (int i = 0; i < result.size(); i++) {
                                boolean moveNext = false;
                                if (i > 0) {
                                    moveNext = true;
                                }
                                FeedCategory category = result.get(i);
                                CategoryFragment categoryFragment = CategoryFragment.newInstance(
                                        fragment.type, category.id, moveNext);
                                String categoryName = category.name;
                                fragment.adapter.fragments.add(categoryFragment);
                                fragment.adapter.titles.add(categoryName);
                            }
                        } else {
                            FeedCategory category = result.get(0);
                            boolean moveNext = false;
                            CategoryFragment categoryFragment = CategoryFragment.newInstance(
                                    fragment.type, category.id, moveNext);
                            String categoryName = category.name;
                            fragment.adapter.fragments.add(categoryFragment);
                            fragment.adapter.titles.add(categoryName);
                        }
                    }

                    if (fragment.viewPager != null) {
                        fragment.viewPager.setAdapter(fragment.adapter);
                        // Restores the saved page after the new adapter is in place. ViewPager
                        // limits an index past the end to the last page, so a smaller category
                        // list still works.
                        fragment.viewPager.setCurrentItem(fragment.currentTab);
                    }

                    // The same tab visibility rule as in onCreateView, checked after setAdapter so
                    // the tab count reflects the new pages.
                    if (fragment.tabLayout != null) {
                        if (1 == fragment.type) {
                            if (fragment.tabLayout.getTabCount() > 1) {
                                fragment.tabLayout.setVisibility(View.VISIBLE);
                            } else {
                                fragment.tabLayout.setVisibility(View.GONE);
                            }
                        } else {
                            fragment.tabLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reseeds the database for the selected language on a worker thread. It clears categories and
     * entries, loads the default feed set, inserts sources and entries, and resets category
     * preferences. onPostExecute then reloads the pages.
     */
    public static class InitDefaultsTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<EntryListFragment2> fragmentRef;

        public InitDefaultsTask(EntryListFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Void doInBackground(Void... params) {
            Context context;
            FeedRepository repository;
            try {
                EntryListFragment2 fragment = fragmentRef.get();
                // Checked before any data is cleared, so a fragment that is gone leaves the
                // database untouched.
                if (fragment == null || !fragment.u() || fragment.i() == null) {
                    return null;
                }

                context = fragment.i().getApplicationContext();
                repository = ((MyApplication) context).getRepository();
                // The reset, clear and prepare calls run before the JSON is read, so a later parse
                // error leaves the database already cleared but not refilled.
                repository.resetCategories();
                repository.clearEntries();
                repository.prepareSync();

                String remoteJson;
                try {
                    remoteJson = FirebaseRemoteConfig.getInstance().getString("default_feeds_json");
                } catch (Exception e) {
                    remoteJson = "";
                    e.printStackTrace();
                }

                JSONObject mainJson;
                JSONObject feedsJson;
                // Only the remote path stores a defaults version, and only when "version" is
                // present and not null. The bundled asset never updates it. The remote string is
                // parsed once here and again below.
                if (TextUtils.isEmpty(remoteJson)) {
                    // Load local default feeds
                    remoteJson = UiUtils.readAssetFile(context, "default_feeds.json");
                } else {
                    JSONObject defaultFeedsJson = new JSONObject(remoteJson);
                    // Store the version of the remote defaults
                    if (!defaultFeedsJson.isNull("version")) {
                        AppPrefs.setDefaultsVersion(context, defaultFeedsJson.getInt("version"));
                    }
                }

                mainJson = new JSONObject(remoteJson);
                JSONArray defaults = mainJson.getJSONArray("defaults");
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < defaults.length(); i++) {
                    ids.add(defaults.getJSONObject(i).getString("id"));
                }

                String selectedId = AppPrefs.getLanguageCode(context);
                int index = 0;
                // Picks the defaults entry whose id matches the stored language code. An unknown
                // code falls back to entry 0, the first set in the JSON.
                if (ids.contains(selectedId)) {
                    index = ids.indexOf(selectedId);
                }
                feedsJson = defaults.getJSONObject(index);

                // Parse JSON and populate the db
                List<FeedSource> feedSources = AppPrefs.parseSources(repository.database, feedsJson);
                List<FeedEntry2> feedEntries = AppPrefs.parseEntries(feedsJson);
                ((FeedDao) repository.database.feedDao()).insertAll(feedSources);
                ((EntryDao) repository.database.entryDao()).insertAll(feedEntries);
            } catch (Exception ignored) {
                // Any failure in seeding returns at once and skips the preference reset below.
                // onPostExecute still runs afterwards.
                return null;
            }

            // context and repository are surely assigned here, because every path that did not set
            // them returned inside the block above.
            try {
                // Reset visibility/order preferences for the current categories
                List<FeedCategory> categories = repository.getCategories();
                // Each category now in the database gets visibility false and order 0 through
                // AppPrefs.
                if (!categories.isEmpty()) {
                    for (FeedCategory category : categories) {
                        int categoryId = category.id;
                        AppPrefs.setCategoryVisibility(context, categoryId, false);
                        AppPrefs.setCategoryOrder(context, categoryId, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                EntryListFragment2 fragment = fragmentRef.get();
                // Reloads the pages whenever the fragment is still reachable, even if seeding
                // returned early, so the pager shows whatever the database now holds.
                if (null != fragment && fragment.u() && fragment.i() != null) {
                    fragment.loadCategories();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
