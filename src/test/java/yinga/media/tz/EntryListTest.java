package yinga.media.tz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import app.ui.entrylist.CategoryFragment;
import app.ui.entrylist.EntryListFragment2;
import app.viewmodel.FeedEntryViewModel;
import feed.reader.app.ui.activities.EntryDetailsActivity;
import feed.reader.app.ui.activities.MainActivity;

/**
 * The entry list pages and their toggles.
 */
public class EntryListTest extends EntryTestCase {

    /**
     * This assumes page 0 is already a CategoryFragment; use firstPage to wait for it.
     */
    public static CategoryFragment page(EntryListFragment2 list) {
        return (CategoryFragment) list.adapter.getItem(0);
    }

    public CategoryFragment firstPage(EntryListFragment2 list) throws Exception {
        // Two pages for the two seeded categories; the page must also have its adapter before it
        // can be used.
        waitFor(() -> list.adapter.getCount() == 2 && list.adapter.getItem(0) instanceof CategoryFragment
                && ((CategoryFragment) list.adapter.getItem(0)).adapter != null);
        return (CategoryFragment) list.adapter.getItem(0);
    }

    @Test
    public void categoryPageListsItsEntriesAndTapOpensTheEntry() throws Exception {
        seed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EntryListFragment2 list = (EntryListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        CategoryFragment page = firstPage(list);
        assertEquals("Kilimo", list.adapter.getPageTitle(0));
        // Kilimo holds five entries, newest first, so "Mvua 5" (the highest dateMillis) leads.
        waitFor(() -> page.adapter.getItemCount() == 5);
        assertEquals("Mvua 5", page.adapter.getCurrentList().get(0).title);

        layout(page);
        page.entryList.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The first row is entry 5; "position" 1 is the feed list and "id" 1 is the category.
        assertEquals(5, intent.getIntExtra("entry_id", 0));
        assertEquals(1, intent.getIntExtra("position", 0));
        assertEquals(1, intent.getIntExtra("id", 0));
        assertEquals(true, intent.getBooleanExtra("is_category", false));

        // Reselecting the tab scrolls its page back to the top.
        page.entryList.scrollToPosition(4);
        layout(page);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        layout(page);
        assertEquals(0, ((GridLayoutManager) page.entryList.getLayoutManager()).findFirstVisibleItemPosition());
    }

    public static void layout(CategoryFragment page) {
        // At 100 px high only a few rows fit, so the scroll position is observable.
        page.entryList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        page.entryList.layout(0, 0, 480, 100);
    }

    @Test
    public void togglesRewriteTheirPreferenceAndThePagesReload() throws Exception {
        seed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EntryListFragment2 list = (EntryListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        firstPage(list);
        // Each toggle advances the layout one step in this cycle; only the "double" layout uses
        // two columns.
        for (String expected : new String[]{"layout_type_double", "layout_type_large", "layout_type_list"}) {
            CategoryFragment before = firstPage(list);
            list.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_layout));
            assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(app).getString("layout_type", ""));
            // A toggle replaces the page fragment, so wait for a new instance that has its list.
            waitFor(() -> list.adapter.getItem(0) != before && ((CategoryFragment) list.adapter.getItem(0)).entryList != null);
            int columns = ((GridLayoutManager) ((CategoryFragment) list.adapter.getItem(0)).entryList.getLayoutManager()).getSpanCount();
            assertEquals(expected.equals("layout_type_double") ? 2 : 1, columns);
        }

        CategoryFragment all = firstPage(list);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_unread));
        waitFor(() -> "unread".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("view_mode", "")));
        waitFor(() -> page(list) != all && page(list).adapter != null && page(list).adapter.getItemCount() == 3);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_by_date));
        // After sort-by-date, "Mvua 1", the oldest entry, comes first.
        waitFor(() -> page(list).adapter != null && page(list).adapter.getItemCount() == 3
                && "Mvua 1".equals(page(list).adapter.getCurrentList().get(0).title));
    }

    @Test
    public void listsFollowViewModeSortBookmarksAndSearch() throws Exception {
        seed();
        // In category 1 the list runs newest first; with isCategory false, Soka (id 6) from
        // category 2 joins.
        assertEquals(ids(5, 4, 3, 2, 1), listIds(1, true, null));
        assertEquals(ids(6, 5, 4, 3, 2, 1), listIds(1, false, null));
        setSortByDate(true);
        assertEquals(ids(1, 2, 3, 4, 5), listIds(1, true, null));
        // Type 2 lists bookmarks, which are entries 3 and 5.
        assertEquals(ids(3, 5), listIds(2, true, null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("view_mode", "unread").apply();
        // Unread mode drops read entry 2 but keeps entry 4, which is read but recently read.
        assertEquals(ids(1, 3, 4, 5), listIds(1, true, null));
        setSortByDate(false);
        assertEquals(ids(6, 5, 4, 3, 1), listIds(1, false, null));
        assertEquals(ids(6), listIds(1, false, "soka"));
        assertEquals(ids(5, 3), listIds(2, false, "mvua"));
    }

    // A second load replaces the first list as the source of the result, so the first one's changes no longer reach it.
    @Test
    public void aSecondLoadReplacesTheFirstList() throws Exception {
        seed();
        FeedEntryViewModel model = new FeedEntryViewModel(app);
        model.resultLiveData.observeForever(list -> { });
        model.loadEntries(app, 1, 2, true, false, null);
        model.loadEntries(app, 1, 1, true, false, null);
        waitFor(() -> model.resultLiveData.getValue() != null && model.resultLiveData.getValue().size() == 5);
        // Only one source remains on the result after the second load.
        assertEquals(1, ((SafeIterableMap<?, ?>) ReflectionHelpers.getField(model.resultLiveData, "mSources")).size());
    }
}
