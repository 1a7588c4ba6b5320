/*
 * Tests the entry pager over the data seeded by EntryTestCase. It checks the toolbar's "n/size"
 * counter, the read flags and stored position, moves to the next entry, and the font-size
 * preference. It also checks that the id lists produced by LoadEntriesTask match the order of the
 * list that FeedEntryViewModel builds for the same settings.
 */
package yinga.media.tz;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.ui.entrylist.EntryDetailFragment;
import app.ui.entrylist.EntryPagerFragment;
import feed.reader.app.ui.activities.EntryDetailsActivity;

/**
 * The entry pager.
 */
public class EntryPagerTest extends EntryTestCase {

    /**
     * Asks for category 1 in feed-list mode (position 1). setup() drives the activity to resumed,
     * so the pager is already in the container when it is looked up.
     */
    public EntryPagerFragment open(int entryId, String query) {
        Intent intent = new Intent(app, EntryDetailsActivity.class).putExtra("entry_id", entryId)
                .putExtra("position", 1).putExtra("id", 1).putExtra("is_category", true).putExtra("search_query", query);
        EntryDetailsActivity activity = Robolectric.buildActivity(EntryDetailsActivity.class, intent).setup().get();
        return (EntryPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Each child page is an EntryDetailFragment. The page whose entryId matches the pager's
     * current entry supplies the excerpt, and the result is null until that page has a view.
     */
    public static TextView shownExcerpt(EntryPagerFragment pager) {
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            if (((EntryDetailFragment) page).entryId == pager.entryId && page.getView() != null) {
                return page.getView().findViewById(R.id.excerpt);
            }
        }
        return null;
    }

    @Test
    public void openingTheThirdOfFiveShowsItsNumberAndMarksItRead() throws Exception {
        seed();
        EntryPagerFragment pager = open(3, "");
        EntryDetailsActivity activity = (EntryDetailsActivity) pager.getActivity();
        // The list order is 5,4,3,2,1, newest first, so entry 3 sits at zero-based index 2 and
        // shows as "3/5".
        waitFor(() -> "3/5".equals(String.valueOf(activity.toolbar.getTitle())));
        waitFor(() -> shownExcerpt(pager) != null && shownExcerpt(pager).getTextSize() == 16);
        // Entry 3 was seeded unread and not recently read. Opening it sets isRecentRead to 1 and
        // isUnread to 0.
        waitFor(() -> inBackground(() -> app.repository.database.entryDao().getEntry(3).isRecentRead) == 1);
        assertEquals(0, inBackground(() -> app.repository.database.entryDao().getEntry(3).isUnread).intValue());
        // The index 2 is stored under "last_position" followed by the list position 1.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_position1", -1));

        pager.moveToAdjacentEntry(true);
        waitFor(() -> "4/5".equals(String.valueOf(activity.toolbar.getTitle())));
        // In the order 5,4,3,2,1, the entry after 3 is 2.
        assertEquals(2, pager.entryId);
        // On the last page "next" stays there.
        pager.moveToAdjacentEntry(true);
        waitFor(() -> "5/5".equals(String.valueOf(activity.toolbar.getTitle())));
        pager.moveToAdjacentEntry(true);
        assertEquals(1, pager.entryId);
        // Changing the preference resizes the excerpt on the open page without reopening it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("entry_detail_font_size", "24").apply();
        waitFor(() -> shownExcerpt(pager) != null && shownExcerpt(pager).getTextSize() == 24);
    }

    @Test
    public void pagerIdsFollowTheListOrder() throws Exception {
        seed();
        EntryPagerFragment pager = open(0, "");
        // Waits for the first load so that the pager is fully set up before its task class is run
        // by hand.
        waitFor(() -> pager.pagerAdapter.entryIds != null);
        // Two view modes, two sort orders and two list types give eight comparisons. Each
        // comparison runs doInBackground directly on a background thread and checks it against
        // listIds for the same settings.
        for (String mode : new String[]{"all_entries", "unread"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("view_mode", mode).apply();
            for (boolean oldestFirst : new boolean[]{false, true}) {
                setSortByDate(oldestFirst);
                for (int type = 1; type <= 2; type++) {
                    Bundle args = new Bundle();
                    args.putInt("position", type);
                    args.putInt("id", 1);
                    args.putBoolean("is_category", true);
                    assertEquals(listIds(type, true, null), asList(inBackground(() -> new EntryPagerFragment.LoadEntriesTask(pager).doInBackground(args))));
                }
            }
        }
        // The loop leaves "unread" mode and oldest-first sorting in place. The search still
        // returns all five entries, including read entries 2 and 4, newest first.
        Bundle search = new Bundle();
        search.putString("search_query", "mvua");
        assertEquals(ids(5, 4, 3, 2, 1), asList(inBackground(() -> new EntryPagerFragment.LoadEntriesTask(pager).doInBackground(search))));
    }
}
