/*
 * Shows feed entries one per page in a swipeable pager. The fragment reads the selection (list
 * position, feed or category id, search text and starting entry id) from saved state or the host
 * intent. A background task then queries the list of entry ids that matches the view mode and sort
 * preferences, and stores the ids in the pager adapter, which builds one detail fragment per id.
 * Each page selection updates entryId, sets the toolbar title to "n/total", has the view model
 * update that entry, and saves the last position. onCreateView must run before onActivityCreated
 * starts the load, because the adapter and the page callback are created there.
 */
package app.ui.entrylist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;

import feed.reader.app.MyApplication;
import feed.reader.app.ui.activities.EntryDetailsActivity;

import app.core.AppPrefs;
import app.core.FeedRepository;
import app.feed.reader.data.db.EntryDaoImpl;
import app.viewmodel.FeedEntryViewModel;

import yinga.media.tz.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

public class EntryPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    public EntryPagerAdapter pagerAdapter;
    /**
     * List position code passed to the load task; the value 2 selects the special-entry queries.
     */
    public int position;
    /**
     * Feed or category id, passed to the adapter as sourceId and used as the key for the saved
     * last position.
     */
    public int fid;
    public boolean isCategory;
    /**
     * Id of the entry on screen; 0 means none was requested, so the load falls back to the first
     * id.
     */
    public int entryId;
    public String searchQuery = "";
    public ViewPager viewPager;
    /**
     * Assigned in onCreateView and called on every page change and once after loading.
     */
    public PageChangeCallback pageListener;
    public FeedEntryViewModel viewModel;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back during state restoration in onCreateView(LayoutInflater,
        // ViewGroup, Bundle).
        outState.putInt("position", position);
        outState.putInt("entry_id", entryId);
        outState.putInt("id", fid);
        outState.putBoolean("is_category", isCategory);
        outState.putString("search_query", searchQuery);
    }

    /**
     * Steps one entry forward or back from entryId. Nothing happens if entryId is not in the list
     * or the step would leave it. Example: with ids {7,9,4} and entryId 9, the index is 1, the
     * next step gives 2, so entryId becomes 4 and the pager moves to page 2.
     */
    public void moveToAdjacentEntry(boolean isNext) {
        int currentPosition = indexOfEntry(entryId);
        if (currentPosition != -1) {
            if (isNext) currentPosition += 1;
            else currentPosition -= 1;
            if (pagerAdapter == null) return;
            if (pagerAdapter.entryIds != null && pagerAdapter.entryIds.length > 0 ) {
                // Before the first or past the last page there is no entry to move to.
                if (currentPosition < 0 || currentPosition >= pagerAdapter.entryIds.length) return;
                entryId = (pagerAdapter.entryIds[currentPosition]);
                // The index is recomputed from the new id. It equals currentPosition unless the id
                // appears more than once, in which case the first occurrence wins.
                int index = indexOfEntry(entryId);
                if (getView() != null) {
                    ViewPager viewPager = getView().findViewById(R.id.view_pager);
                    // Changing the current item fires onPageSelected, which updates the title, the
                    // view model and the saved position.
                    viewPager.setCurrentItem(index);
                }
            }
        }
    }

    // Finds an entry of specified id in the page adapter and returns its position
    public final int indexOfEntry(int match) {
        // A linear scan that returns the first match. It returns -1 when the adapter or its id
        // list is null or empty, or the id is absent.
        if (pagerAdapter != null) {
            int[] list = (pagerAdapter.entryIds);
            if (list != null && list.length > 0) {
                for (int i = 0; i<list.length; i++) {
                    if (list[i] == match) return i;
                }
            }
        }
        return -1;
    }

    // interface to update ui from this fragment
    public interface PageChangeCallback {
        /**
         * currentPosition is zero-based; size is the total number of entries.
         */
        void onPageChanged(int currentPosition, int size);
    }


    /* -------------------------------------------------------------------------------- */
    /* View Pager Initialization                                                        */
    /* -------------------------------------------------------------------------------- */
    
    public static class EntryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Filled by LoadEntriesTask.onPostExecute; while null, getCount reports 0 pages.
         */
        public int[] entryIds;
        public int sourceId;

        public EntryPagerAdapter(FragmentManager fm, int mId) {
            // Only the visible page's fragment is moved to the resumed state; neighbours stay
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            sourceId = mId;
        }

        @Override
        public int getCount() {
            return null == entryIds ? 0 : entryIds.length;
        }

        @Override
        public Fragment getItem(int pos) {
            // Each page gets the feed id and its entry id as arguments; without ids, a fragment
            // with no arguments is returned.
            if (entryIds != null && entryIds.length > 0) {
                Fragment fragment = new EntryDetailFragment();
                Bundle args = new Bundle();
                args.putInt("id", sourceId);
                args.putInt("entry_id", entryIds[pos]);
                fragment.setArguments(args);
                return fragment;
            }
            return new EntryDetailFragment();
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged recreate every page rather than keep
         * existing ones.
         */
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }

    }

    public static class LoadEntriesTask extends AsyncTask<Bundle, Void, int[]> {

        /**
         * Held weakly so that a pending task does not keep the fragment alive; every callback
         * re-checks the reference and u().
         */
        public WeakReference<EntryPagerFragment> activityRef;

        public LoadEntriesTask (EntryPagerFragment contextRef) {
            this.activityRef = new WeakReference<>(contextRef);
        }

        @Override
        public int[] doInBackground(Bundle... args) {
            try {
                EntryPagerFragment activity = activityRef.get();
                if (activity == null || !activity.u()) return null;
                if (activity.i() == null) return null;
                Context context = activity.i().getApplicationContext();
                FeedRepository repository = ((MyApplication) context).getRepository();
                Bundle params = args[0];
                // Missing keys default to 1 for position and id, and to an empty search.
                int pos = params.getInt("position", 1);
                int fid = params.getInt("id", 1);
                boolean isCategory = params.getBoolean("is_category");
                String searchQuery = params.getString("search_query", "");

                EntryDaoImpl dao = repository.database.entryDao();
                // position 2 is served by its own set of queries
                if (TextUtils.isEmpty(searchQuery)) {
                    // With no search text, the view mode picks between the "all" and "mode"
                    // queries, and sort-by-date picks the Filtered variants. The special position
                    // 2 is only told apart in "all_entries" mode. With search text, the view mode,
                    // sort order and category are ignored; for example, query "x" at position 5
                    // gives searchEntryIds("x").
                    if ("all_entries".equals(AppPrefs.getViewMode(context))) {
                        if (AppPrefs.isSortByDate(context)) {
                            if (2 == pos) return dao.getAllSpecialEntryIdsFiltered();
                            else if (isCategory) return dao.getAllCategoryEntryIdsFiltered(fid);
                            else return dao.getAllEntryIdsFiltered();
                        } else {
                            if (2 == pos) return dao.getAllSpecialEntryIds();
                            else if (isCategory) return dao.getAllCategoryEntryIds(fid);
                            else return dao.getAllEntryIds();
                        }
                    } else {
                        if (AppPrefs.isSortByDate(context)) {
                            if (isCategory) return dao.getModeCategoryEntryIdsFiltered(fid);
                            else return dao.getModeEntryIdsFiltered();
                        } else {
                            if (isCategory) return dao.getModeCategoryEntryIds(fid);
                            else return dao.getModeEntryIds();
                        }
                    }
                } else {
                    if (2 == pos) return dao.searchSpecialEntryIds(searchQuery);
                    else return dao.searchEntryIds(searchQuery);
                }
            }catch (Exception e) { e.printStackTrace(); }
            // Any exception is printed and gives null, so onPostExecute returns early: the
            // progress bar stays visible and the pager gets no adapter.
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                EntryPagerFragment activity = activityRef.get();
                // Shows the progress bar while the ids load.
                if (activity == null || !activity.u()) return;
                View rootView = activity.getView();
                if (rootView != null) {
                    ProgressBar progressBar = rootView.findViewById(R.id.progress);
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                }
            }catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public void onPostExecute(int[] entryIds) {
            try {
                EntryPagerFragment activity = activityRef.get();
                if (activity == null || !activity.u()) return;
                // An empty or failed result leaves the adapter and pager untouched.
                if (entryIds == null || entryIds.length == 0 ||
                        activity.pagerAdapter == null) return;

                // The ids must be stored before indexOfEntry runs below, because it reads them
                // from the adapter.
                activity.pagerAdapter.entryIds = (entryIds);
                int currentPos = 0; // default start

                // Position & id validation
                // If specified id does not exist then pick first
                if (activity.entryId != 0) {
                    // Example: entryId 9 with ids {7,9,4} gives page 1. For entryId 5, which is
                    // absent, the page falls back to 0 while entryId itself stays 5.
                    currentPos = activity.indexOfEntry(activity.entryId);
                    currentPos = currentPos == -1 ? 0 : currentPos;
                    if (activity.pageListener != null)
                        activity.pageListener.onPageChanged(currentPos, entryIds.length);
                    timber.log.Timber.d("entryId= %s, position= %s, mId= %s", activity.entryId, activity.position, activity.fid);
                } else {
                    // No entry was requested, so the first id becomes current at page 0.
                    activity.entryId = entryIds[0];
                    if (activity.pageListener != null)
                        activity.pageListener.onPageChanged(currentPos, entryIds.length);
                }

                View rootView = activity.getView();
                if (rootView != null) {
                    ViewPager viewPager = rootView.findViewById(R.id.view_pager);
                    ProgressBar progressBar = rootView.findViewById(R.id.progress);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (viewPager != null) {
                        // The adapter is attached only here, after the ids are set. The page
                        // callback was already called directly above, so the title and saved
                        // position reflect the starting page.
                        viewPager.setAdapter(activity.pagerAdapter);
                        viewPager.setCurrentItem(currentPos);
                    }
                }

            } catch (Exception e) { e.printStackTrace();}
        }
    }


    /* -------------------------------------------------------------------------------- */
    /* Lifecycle callback methods                                                       */
    /* -------------------------------------------------------------------------------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        // The pager is stored in a field so that the preference listener can reach it later.
        View mRootView = inflater.inflate(R.layout.viewpager, container,
                false);

        viewPager = mRootView.findViewById(R.id.view_pager);

        /*---------------------------------------
        * States restoration
        */

        if (savedState != null) {
            // Saved state takes priority over the intent. The same keys and defaults as the load
            // task are used, so a restored fragment reloads the same list.
            entryId = savedState.getInt("entry_id", 0);
            position = savedState.getInt("position", 1);
            fid = savedState.getInt("id", 1);
            isCategory = savedState.getBoolean("is_category");
            searchQuery = savedState.getString("search_query", "");
        } else if (i() != null) {
            Intent intent = i().getIntent();
            // Without extras, the fields keep their Java defaults (0, false) and searchQuery stays
            // "".
            if (intent != null && intent.getExtras() != null) {
                entryId = intent.getIntExtra("entry_id", 0);
                position = intent.getIntExtra("position", 1);
                fid = intent.getIntExtra("id", 1);
                isCategory = intent.getBooleanExtra("is_category", false);
                searchQuery = intent.getExtras().getString("search_query", "");
            }
        }

        // Built after restoration so that it receives the restored fid.
        pagerAdapter = new EntryPagerAdapter(k(), fid);

        viewPager.addOnPageChangeListener(this);
        // Sets the toolbar title to the 1-based page over the total; for example, currentPos 2
        // with size 10 gives "3/10". If formatting in the default locale throws, Locale.US is used
        // instead.
        pageListener = (currentPos, size) -> {

            if (i() != null) {
                EntryDetailsActivity activity = (EntryDetailsActivity) i();
                if (activity != null) {
                    try {
                        if (activity.toolbar != null) {
                            int pos = currentPos + 1; // same used to set title in ui
                            if (pos > 0 && size > 0) {
                                try {
                                    activity.pageTitle = String.format(Locale.getDefault(),
                                            "%d%s%d", pos, "/", size);
                                } catch (Exception e) {
                                    activity.pageTitle = String.format(Locale.US,
                                            "%d%s%d", pos, "/", size);
                                }
                                activity.toolbar.setTitle(activity.pageTitle);
                            }
                        }
                    }catch (Exception e) {}
                }
            }

            // updating feed entries on page selection
            if (null != pagerAdapter) {
                if (null != viewModel) {
                    // Reads the adapter's ids, so this callback is reached only after
                    // onPostExecute has stored them or from onPageSelected. The update runs on the
                    // view model's serial executor, off the main thread.
                    int entryId = pagerAdapter.entryIds[currentPos];
                    viewModel.executors.serialExecutor.execute(() -> viewModel.updateEntry(entryId));
                }
            }

            // Stores the zero-based page for this feed or category id.
            AppPrefs.saveLastPosition(i(), fid, currentPos);

        };

        return mRootView;
    }

    @Override public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Until this runs, the page callback skips the entry update because viewModel is null.
        viewModel = new ViewModelProvider(this).get(FeedEntryViewModel.class);
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("id", fid);
        args.putBoolean("is_category", isCategory);
        args.putString("search_query", searchQuery);
        // entryId is not passed in the bundle; onPostExecute reads it from the fragment when
        // loading ends.
        LoadEntriesTask task = new LoadEntriesTask(this);
        task.execute(args);
    }

    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) -> {
                // Only the font-size key triggers a rebuild; other preference keys are ignored.
                String[] keys = new String[] {
                        "entry_detail_font_size",
                };
                // Preference changes are ignored while the fragment is detached or removing, or when u() is false.
                if (u() && !isDetached() && !isRemoving()) {
                    if (Arrays.asList(keys).indexOf(key) != -1) {
                        if ("entry_detail_font_size".equals(key)) {
                            if (viewPager != null && pagerAdapter != null) {
                                // Together with getItemPosition returning POSITION_NONE, this
                                // recreates the pages so that they pick up the new font size.
                                viewPager.invalidate();
                                pagerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach so that font-size changes reach the pages while the fragment is
        // shown.
        AppPrefs.registerListener(i(), preferenceListener);
    }

    @Override
    public void onPageSelected(int pos) {
        if (pagerAdapter == null) return;
        int[] list = pagerAdapter.entryIds;
        if (list != null && list.length > 0) {
            // Keeps entryId in step with swipes so that moveToAdjacentEntry and saved state use
            // the visible entry.
            entryId = list[pos];
            pageListener.onPageChanged(pos, list.length);
        }
    }

    /**
     * Scroll progress and scroll state are not used; only onPageSelected acts on page changes.
     */
    @Override public void onPageScrollStateChanged(int pos) {}
    @Override public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {}

}
