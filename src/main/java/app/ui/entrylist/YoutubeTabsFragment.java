/*
 * Shows a set of YouTube types as swipeable tabs, one YoutubeVideosFragment page per type, once
 * the YouTube terms have been accepted. onCreateView installs a one-page placeholder adapter.
 * onActivityCreated enqueues a type-sync worker the first time the "is_youtube_types_updated" flag
 * is false, then calls loadTypesOrShowTerms. That method either starts LoadYoutubeTypesTask, which
 * reads the types from the repository and swaps in a new adapter, or shows the legal-docs dialog;
 * a preference listener calls it again whenever the terms setting changes. The fragment also
 * places a banner ad in the activity's bottom layout and offers a menu for terms, player mode and
 * search.
 */
package app.ui.entrylist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import feed.reader.app.MyApplication;
import feed.reader.app.service.YoutubeTypeSyncWorker;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.YoutubeSearchActivity;

import app.core.AdUnitIds;
import app.core.AppPrefs;
import app.data.model.FeedEntry2;
import app.callback.ToggleListener;
import app.ads.UiUtils;
import app.viewmodel.YoutubeViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import yinga.media.tz.R;

/**
 * Implements both the tab and page listeners, but only the tab listener is registered, in
 * onCreateView on the activity's tab bar.
 */
public class YoutubeTabsFragment extends BaseFragment
        implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public YoutubePagerAdapter pagerAdapter;
    /**
     * Pager index to restore. It is read from the "currentItem" saved-state key and applied only
     * in LoadYoutubeTypesTask.onPostExecute, after the real pages exist; it stays 0 on a fresh
     * start.
     */
    public int currentPage;

    /**
     * Set only when remote config turns the Facebook banner off. onPause, onResume and onDestroy
     * drive its lifecycle, and each skips it while it is null.
     */
    public com.google.android.gms.ads.AdView adManager;
    /**
     * Assigned in onAttach from the attaching context. If the cast fails, the exception is printed
     * and the field keeps its previous value.
     */
    public ToggleListener navigationListener;
    /**
     * Layout found in the activity, not in this fragment's view. onDestroyView empties it so the
     * Facebook banner does not outlive the view.
     */
    public RelativeLayout bannerContainer;
    public AdView bannerAdView;

    /**
     * Registered in onAttach and unregistered in onDetach. It reacts to a single key and ignores
     * every other preference change.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPrefs, key) -> {
                final String[] prefKeys = new String[]{
                        "youtube_terms_and_privacy"};

                // Any key not in prefKeys gives -1, which matches no case, so the listener does
                // nothing; the terms key gives 0.
                int position = Arrays.asList(prefKeys).indexOf(key);

                switch (position) {
                    case 0: {
                        // Youtube terms and privacy policy
                        if ("youtube_terms_and_privacy".equals(key)) {
                            if (i() != null) {
                                // Rebuilding the menu makes onPrepareOptionsMenu run again, so the
                                // group that depends on acceptance shows or hides to match the new
                                // value.
                                i().invalidateOptionsMenu();
                            }

                            // Load Youtube types if the terms are accepted, otherwise
                            // show terms and privacy policy dialog.
                            loadTypesOrShowTerms();
                        }
                    }
                    break;
                }
            };

    public YoutubeTabsFragment() {
    }

    @Override
    public void onPause() {
        try {
            if (adManager != null) {
                adManager.pause();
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
            if (adManager != null) {
                adManager.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onActivityCreated, from the preference listener and from onActivityResult with
     * request code 3000. Acceptance is re-read on each call, so a later change of the setting
     * takes effect on the next call.
     */
    public final void loadTypesOrShowTerms() {

        boolean accepted = AppPrefs.isYoutubeTermsAccepted(i());

        if (accepted) {
            // Each call starts its own task. A task that finishes builds a fresh adapter, so
            // repeated calls replace the pages rather than add to them.
            new LoadYoutubeTypesTask(YoutubeTabsFragment.this).execute();
        } else {
            // The terms dialog is shown after one second and only if the fragment is still added
            // and not being removed, so it is never shown to a fragment that has gone
            // away meanwhile.
            new Handler().postDelayed(() -> {
                try {
                    // This check runs when the delayed block fires, not when it is posted, so it
                    // sees the fragment's state one second later.
                    if (u()
                            && !isRemoving()) {
                        LegalDocsFragment legalDocsFragment = LegalDocsFragment.newInstance(false);
                        legalDocsFragment.show(k(), "legalDocsFragment");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onPrepareOptionsMenu for this
     * fragment. The bottom banner layout is emptied here so that it holds only the banner that
     * onViewCreated adds later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (i() != null) {
            RelativeLayout bottomBannerContainer = ((RelativeLayout) i()
                    .findViewById(R.id.bannerLayoutBottom));
            if (bottomBannerContainer != null) {
                bottomBannerContainer.removeAllViews();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key "currentItem" matches the one read in onCreateView; viewPager must already have
        // been set by onCreateView.
        outState.putInt("currentItem", viewPager.getCurrentItem());
    }

    /**
     * Both ad views are destroyed before super.onDestroy. bannerAdView is also nulled so no later
     * call reaches a destroyed view.
     */
    @Override
    public void onDestroy() {
        try {
            if (adManager != null) {
                adManager.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (bannerAdView != null) {
                bannerAdView.destroy();
                bannerAdView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        try {
            if (bannerContainer != null) {
                bannerContainer.removeAllViews();
            }
            // The tab bar stays with the activity, so this fragment stops listening to it.
            if (tabLayout != null) {
                tabLayout.removeOnTabSelectedListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Returns true for the three ids handled here and false for any other item, leaving those
     * items to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_youtube_terms: {
                // Show terms and conditions for Youtube
                LegalDocsFragment legalDocsFragment = LegalDocsFragment.newInstance(false);
                legalDocsFragment.show(k(), "legalDocsFragment");
            }
            return true;
            case R.id.menu_player_options: {
                // Show youtube player options.
                if (i() != null) {

                    // The stored mode is a decimal string giving the index of the checked entry.
                    // For example, "1" checks the second entry of
                    // pref_youtube_player_modes_entries.
                    int currMode = Integer.parseInt(AppPrefs.getYoutubePlayerMode(i()));

                    AlertDialog.Builder builder = new AlertDialog.Builder(i());
                    builder.setTitle(R.string.youtube_player_options);
                    builder.setSingleChoiceItems(q().getStringArray(R.array.pref_youtube_player_modes_entries),
                            currMode,
                            (dialog, which) -> {
                                // Tapping the entry that is already checked only closes the
                                // dialog. Tapping another entry stores its index as a string, for
                                // example which 2 becomes "2", and then closes the dialog.
                                if (currMode == which) {
                                    dialog.cancel();
                                } else {
                                    String mode = String.valueOf(which);

                                    AppPrefs.setYoutubePlayerMode(i(),
                                            mode);

                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            }
            return true;
            case R.id.action_search: {
                // Start youtube search activity
                Activity activity = i();
                // If there is no activity, the resulting exception is caught and printed along
                // with any failure to start the activity, and the item still counts as handled.
                try {
                    // Launch an activity to search anything on Youtube.
                    Intent intent = new Intent();
                    intent.setClass(activity.getApplicationContext(), YoutubeSearchActivity.class);
                    // The flag suppresses the transition animation when the search screen opens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Registration happens on every attach, and onDetach removes it, so the listener is live only
     * while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (ToggleListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener is registered on every attach and removed on detach; it calls
        // loadTypesOrShowTerms whenever the terms setting changes.
        AppPrefs.registerListener(i(), preferenceListener);
    }

    @Override
    public void onDetach() {
        // Unregisters the same listener instance that onAttach registered through
        // AppPrefs.registerListener.
        AppPrefs.prefs(i()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.viewpager, container, false);

        if (i() != null) {
            final Resources.Theme theme = i().getTheme();
            final TypedValue bgTypedValue = new TypedValue();
            // Resolves the theme attribute to its color value and applies it to the root view, so
            // the page background follows the current theme.
            theme.resolveAttribute(R.attr.videoListBackground, bgTypedValue, true);

            v.setBackgroundColor(bgTypedValue.data);
        }

        // Get the state.
        if (savedInstanceState != null) {
            // Only the index is restored here. The pages it refers to do not exist until the types
            // task finishes.
            currentPage = savedInstanceState.getInt("currentItem");
        }

        viewPager = v.findViewById(R.id.view_pager);

        // Start with a placeholder page until the Youtube types are loaded.
        pagerAdapter = new YoutubePagerAdapter(k());
        // A null list gives a single AllEntriesFragment page with an empty title, so the pager has
        // content before the asynchronous load finishes.
        pagerAdapter.addFragmentTypesList(null);

        viewPager.setAdapter(pagerAdapter);

        // Update action bar title.
        if (i() != null) {

            ((MainActivity) i()).
                    setTitleAndSubtitle(c(R.string.nav_drawer_youtube),
                            c(R.string.youtube_api_service));

            // The tab bar is looked up in the activity layout rather than in the inflated view. If
            // the activity has no such view, tab setup is skipped.
            tabLayout = i().findViewById(R.id.tabs);
            if (tabLayout != null) {
                // Setup tabs
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.addOnTabSelectedListener(this);

                // Show tabs, when there are two or more tabs.
                if (tabLayout.getTabCount() > 1) {
                    tabLayout.setVisibility(View.VISIBLE);
                } else {
                    tabLayout.setVisibility(View.GONE);
                }
            }
        }

        return v;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Show the page of the tab.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Notify the host activity with the tab position.
        navigationListener.onToggle(tab.getPosition(), true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Chooses and loads a banner ad. A failed remote-config lookup keeps the default of true, and
     * the outer catch silently drops any other failure in this method.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        try {
            if (i() != null) {

                // Whether to show Banner ads or not as per config.
                boolean showAds = true;
                try {
                    showAds = FirebaseRemoteConfig.getInstance().getBoolean("show_banner_ads_youtube_list");
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                if (showAds) {
                    // Check whether to show Facebook banner ad or other network
                    // ad as per config.
                    boolean fbBannerAd = true;
                    try {
                        fbBannerAd = FirebaseRemoteConfig.getInstance().getBoolean("show_facebook_banner_ad_youtube_list");
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                    if (fbBannerAd) {
                        // Tablets get the 90-pixel-high Facebook banner and other devices the
                        // 50-pixel one.
                        bannerAdView = new AdView(i(),
                                AdUnitIds.getFacebookBannerPlacementId(),
                                UiUtils.isTablet(i()) ? AdSize.BANNER_HEIGHT_90 :
                                        AdSize.BANNER_HEIGHT_50);

                        bannerAdView.loadAd();

                        // If the activity has no bannerLayoutBottom, the ad is still loaded but
                        // never added to the screen.
                        bannerContainer = ((RelativeLayout) i()
                                .findViewById(R.id.bannerLayoutBottom));

                        if (bannerContainer != null) {
                            bannerContainer.addView(bannerAdView);
                        }
                    } else {
                        // When the Facebook banner is turned off, the other ad network manager is
                        // used and its lifecycle is driven by onPause, onResume and onDestroy.
                        adManager = new com.google.android.gms.ads.AdView(i());
                        AppPrefs.loadBanner(i(),
                                adManager, AdUnitIds.getBannerAdUnitId());
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_youtube_list, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items in the onAcceptPolicy group show only after the terms are accepted. The preference
        // listener rebuilds the menu so this runs again on change.
        menu.setGroupVisible(R.id.onAcceptPolicy,
                AppPrefs.isYoutubeTermsAccepted(i()));
        MenuItem mi = menu.findItem(R.id.action_search);
        if (mi != null) {
            UiUtils.tintMenuItem(i(), mi);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the ViewModel.
        YoutubeViewModel viewModel = new ViewModelProvider(this).get(YoutubeViewModel.class);

        boolean typeUpdated = false;
        try {
            // A failed read leaves the flag false, which leads to scheduling the sync.
            typeUpdated = PreferenceManager.
                    getDefaultSharedPreferences(i())
                    .getBoolean("is_youtube_types_updated",
                            false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!typeUpdated) {

            // The flag is set before the work request is built and enqueued.
            AppPrefs.setYoutubeTypesUpdated(i(), true);

            Context context = viewModel.getApplication().getApplicationContext();

            try {
                Map<String, Object> inputData = new HashMap<>();
                // The worker receives "is_type_video" as false in its input data.
                inputData.put("is_type_video", false);

                Data data = new Data.Builder().putAll(inputData).build();

                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.
                        Builder(YoutubeTypeSyncWorker.class);
                builder.setInputData(data);
                OneTimeWorkRequest workRequest = builder
                        .build();

                // Unique work named "type_update_work" with REPLACE: any pending or running
                // request with that name is cancelled and replaced by this one.
                WorkManagerImpl.getInstance(context)
                        .beginUniqueWork("type_update_work",
                                ExistingWorkPolicy.REPLACE,
                                workRequest)
                        .enqueue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loadTypesOrShowTerms();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3000 reloads the types; the result code and data are not examined.
        if (requestCode == 3000) {
            loadTypesOrShowTerms();
        }
    }

    /**
     * Keeps two parallel lists in which index n holds both the page fragment and its tab title.
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
     * state.
     */
    public static class YoutubePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public final List<Fragment> fragments;
        public final List<String> titles;

        public YoutubePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragments = new ArrayList<>();
            titles = new ArrayList<>();
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }


        /**
         * Appends to the lists and never clears them. Each category becomes a
         * YoutubeVideosFragment whose arguments carry type_id, unique_id and is_channel, the keys
         * that YoutubeVideosFragment.onCreateView reads. For example, three categories add three
         * pages titled by their category titles, while null adds one untitled placeholder page.
         */
        void addFragmentTypesList(List<FeedEntry2> categories) {

            Fragment fragment;
            Bundle b;

            if (categories != null) {

                for (FeedEntry2 category : categories) {
                    fragment = new YoutubeVideosFragment();

                    b = new Bundle();
                    b.putInt("type_id",
                            category.id);
                    b.putString("unique_id",
                            category.uniqueId);
                    b.putInt("is_channel",
                            category.isChannel);
                    fragment.setArguments(b);

                    String title = category.title;
                    fragments.add(fragment);
                    titles.add(title);
                }
            } else {
                fragment = new AllEntriesFragment();
                fragments.add(fragment);
                titles.add("");
            }

        }
    }

    /**
     * Holds the fragment only weakly, so a pending task does not keep a closed fragment in memory.
     * Each step re-checks that the fragment still exists.
     */
    public static class LoadYoutubeTypesTask
            extends AsyncTask<Void, Void, List<FeedEntry2>> {

        public WeakReference<YoutubeTabsFragment> fragmentRef;

        public LoadYoutubeTypesTask(YoutubeTabsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Returns null when the fragment is gone or the lookup throws. onPostExecute then does
         * nothing and the placeholder page stays.
         */
        @Override
        public List<FeedEntry2>
        doInBackground(Void... params) {
            try {
                final YoutubeTabsFragment fragment = fragmentRef.get();

                if (fragment != null
                        && fragment.u()
                        && !fragment.isRemoving()
                        && fragment.i() != null) {

                    return ((MyApplication) fragment.i().getApplicationContext())
                            .getRepository().getYoutubeTypes();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Builds a new adapter instead of adding to the existing one, because addFragmentTypesList
         * only appends and reusing the adapter would keep the placeholder page.
         */
        @Override
        public void
        onPostExecute(List<FeedEntry2> result) {
            try {
                final YoutubeTabsFragment fragment = fragmentRef.get();

                if (fragment != null
                        && fragment.u()
                        && !fragment.isRemoving()
                        && result != null) {

                    // Setup view pager adapter.
                    fragment.pagerAdapter =
                            new YoutubePagerAdapter(fragment.k());

                    // An empty result is turned into the placeholder page so the pager never has
                    // zero pages.
                    if (result.isEmpty()) {
                        // No youtube type found, so show a single placeholder page.
                        fragment.pagerAdapter.addFragmentTypesList(null);

                    } else {
                        fragment.pagerAdapter.
                                addFragmentTypesList(result);
                    }

                    if (fragment.viewPager != null) {
                        fragment.viewPager.setAdapter(
                                fragment.pagerAdapter);
                        // ViewPager clamps an index past the end. For example, a saved page 5 with
                        // three types shows the last page.
                        fragment.viewPager.setCurrentItem(
                                fragment.currentPage);
                    }

                    // Because the tab bar was linked to the pager with setupWithViewPager, setting
                    // the new adapter rebuilds its tabs from the page titles, so the count here
                    // reflects the loaded types.
                    if (fragment.tabLayout != null) {

                        // Show tabs, when there are two or more tabs.
                        if (fragment.tabLayout.getTabCount() > 1) {
                            fragment.tabLayout.setVisibility(View.VISIBLE);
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
}
