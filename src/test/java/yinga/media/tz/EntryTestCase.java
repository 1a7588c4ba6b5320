/*
 * Base class for tests that need stored entries. seed writes two categories, one feed for each and
 * six entries on a background thread. listIds reads back the ids of the list that
 * FeedEntryViewModel builds for given settings, so tests can compare against it. ids, asList and
 * setSortByDate build expected lists and flip the sort preference.
 */
package yinga.media.tz;

import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.paging.PagedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.db.FeedDao;
import app.core.model.FeedCategory;
import app.core.model.FeedSource;
import app.reader.core.data.entity.FeedEntry;
import app.viewmodel.FeedEntryViewModel;

/**
 * Category 1 ("Kilimo", feed 1) holds "Mvua 1".."Mvua 5" (ids 1..5, oldest first); 2 is read, 4 read
 * but recently read, 3 and 5 bookmarked. Category 2 ("Michezo", feed 2) holds "Soka" (id 6).
 */
public abstract class EntryTestCase extends AppTestCase {

    public void seed() throws Exception {
        // A non-empty language code keeps MainActivity.showFeeds from writing the device language
        // over it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feeds_language_code", "en").apply();
        inBackground(() -> {
            FeedDao dao = app.repository.database.feedDao();
            List<FeedSource> feeds = new ArrayList<>();
            for (String name : new String[]{"Kilimo", "Michezo"}) {
                FeedCategory category = new FeedCategory();
                category.name = name;
                FeedSource feed = new FeedSource();
                // insertCategory returns the new row id, which links the feed to its category. The
                // feeds are inserted in the same order, so they get ids 1 and 2, which
                // entry.feedId relies on.
                feed.categoryId = (int) dao.insertCategory(category);
                feed.url = "http://localhost/" + name;
                feeds.add(feed);
            }
            dao.insertAll(feeds);
            List<FeedEntry> entries = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                FeedEntry entry = new FeedEntry();
                entry.feedId = i == 6 ? 2 : 1;
                entry.title = i == 6 ? "Soka" : "Mvua " + i;
                entry.url = "http://localhost/e" + i;
                // Entry i is dated i minutes after the epoch, so a higher id is newer; entry 5 has
                // 300000.
                entry.dateMillis = i * 60000L;
                entry.isUnread = i == 2 || i == 4 ? 0 : 1;
                entry.isRecentRead = i == 4 ? 1 : 0;
                entry.isBookmarked = i == 3 || i == 5 ? 1 : 0;
                entries.add(entry);
            }
            app.repository.database.entryDao().insertEntries(entries);
            return null;
        });
    }

    // The ids of the list that FeedEntryViewModel builds for these settings.
    public List<Integer> listIds(int type, boolean isCategory, String query) throws Exception {
        // The arguments are the list type, id 1, the category flag, a search flag that is true
        // whenever query is non-null, and the query itself.
        LiveData<PagedList<FeedEntry>> live = new FeedEntryViewModel(app)
                .createEntryList(app, type, 1, isCategory, query != null, query);
        // The LiveData computes only while it has an observer, and this no-op observer is never
        // removed. waitFor then drains the looper until the first PagedList is delivered.
        live.observeForever(list -> { });
        waitFor(() -> live.getValue() != null);
        List<Integer> ids = new ArrayList<>();
        // snapshot copies the loaded items in list order, so the ids come out in the order the
        // list shows them.
        for (FeedEntry entry : live.getValue().snapshot()) {
            ids.add(entry.id);
        }
        return ids;
    }

    public static List<Integer> asList(int[] ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) {
            list.add(id);
        }
        return list;
    }

    public void setSortByDate(boolean oldestFirst) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sort_by_date", oldestFirst).apply();
    }

    public static List<Integer> ids(Integer... ids) {
        return Arrays.asList(ids);
    }
}
