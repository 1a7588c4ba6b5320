/*
 * Supplies the entry list screen with a live, paged list of feed entries and queues background
 * sync for a feed. loadEntries calls createEntryList, which picks one of twelve SQL queries from
 * the search flag, view mode, sort preference, category flag and bookmark feed type. It wraps that
 * query in a DataSource factory and builds a LiveData of PagedList. loadEntries then swaps this
 * LiveData in as the only source of resultLiveData, which the UI observes. refreshFeed enqueues
 * FeedSyncWorker through WorkManager, while updateEntry and updateFeedEntries write straight
 * through the repository's database and DAO.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.paging.DataSource;
import androidx.paging.PagedList;
import androidx.room.RoomSQLiteQuery;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import androidx.paging.LivePagedListBuilder;

import feed.reader.app.MyApplication;
import feed.reader.app.service.FeedSyncWorker;

import app.core.ThreadPools;
import app.core.AppPrefs;
import app.core.FeedRepository;
import app.reader.core.data.dao.AllEntriesDescFactory;
import app.reader.core.data.dao.AllEntriesFactory;
import app.reader.core.data.dao.BookmarkedEntriesDescFactory;
import app.reader.core.data.dao.BookmarkedEntriesFactory;
import app.reader.core.data.dao.CategoryAllEntriesFactory;
import app.reader.core.data.dao.CategoryEntriesFactory;
import app.reader.core.data.dao.EntryDao2;
import app.reader.core.data.dao.SearchBookmarkedEntriesFactory;
import app.reader.core.data.dao.SearchEntriesFactory;
import app.reader.core.data.dao.UnreadCategoryEntriesDescFactory;
import app.reader.core.data.dao.UnreadCategoryEntriesFactory;
import app.reader.core.data.dao.UnreadEntriesDescFactory;
import app.reader.core.data.dao.UnreadEntriesFactory;
import app.reader.core.data.entity.FeedEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class FeedEntryViewModel extends AndroidViewModel {

    /**
     * Stable observable the UI subscribes to once; its value changes as loadEntries swaps the
     * underlying source.
     */
    public final MediatorLiveData<PagedList<FeedEntry>> resultLiveData;
    public WorkManager workManager;
    /**
     * Its networkExecutor runs the paged database loads.
     */
    public ThreadPools executors = new ThreadPools();
    public FeedRepository feedRepository;
    /**
     * The LiveData currently attached to resultLiveData, kept so the next load can detach it; null
     * before the first load.
     */
    public LiveData<PagedList<FeedEntry>> entriesSource;

    public FeedEntryViewModel(Application app) {
        super(app);

        workManager = WorkManagerImpl.getInstance(app.getApplicationContext());
        // The Application must be MyApplication, otherwise the cast throws and the view model
        // cannot be created.
        feedRepository = ((MyApplication) app).getRepository();

        resultLiveData = new MediatorLiveData<>();
        // Observers therefore receive null until the first query delivers a list.
        resultLiveData.setValue(null);
    }

    /**
     * Enqueues a refresh of a single feed or category, with refresh-all and search turned off.
     * Both the tag and the unique work name end in the feed id: for feedId 7 the work name is
     * "feed_refresh_work_name7". REPLACE cancels a pending or running refresh of the same id,
     * while other ids proceed independently. Enqueue failures are printed and ignored.
     */
    public void refreshFeed(int feedId, boolean isCategory) {
        Context context = getApplication().getApplicationContext();
        try {
            // These keys and value types form the input Data handed to the worker.
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", feedId);
            map.put("is_category", isCategory);
            map.put("is_refresh_all", false);
            map.put("is_search", false);
            Data instance = new Data.Builder().putAll(map).build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(FeedSyncWorker.class);
            // input data of the work request
            builder.setInputData(instance);
            OneTimeWorkRequest eventsFetchWork = builder.addTag("tag_feed_refresh_work" + feedId).build();
            WorkManagerImpl.getInstance(context).beginUniqueWork("feed_refresh_work_name" + feedId, ExistingWorkPolicy.REPLACE, eventsFetchWork).enqueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the earlier source of resultLiveData with the new list.
     */
    public void loadEntries(final Context context, final int feedType, final int categoryId,
                            final boolean isCategory, final boolean isSearch, final String query) {
        try {
            // If building the list throws, the catch below runs before removeSource, so the
            // previous query stays attached and keeps updating the screen.
            LiveData<PagedList<FeedEntry>> liveData = createEntryList(context, feedType, categoryId,
                    isCategory, isSearch, query);
            if (entriesSource != null) {
                // Detaching first stops pages of the old query from still being posted after the
                // new source is added.
                resultLiveData.removeSource(entriesSource);
            }
            entriesSource = liveData;
            // postValue forwards each PagedList from any thread to the main thread; if two arrive
            // before it runs, only the later one is delivered.
            resultLiveData.addSource(liveData, resultLiveData::postValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Branches are checked in a fixed order. Search applies only with a non-empty query; otherwise
     * the view mode decides between all entries and unread-only entries. For example, isSearch
     * true with query "" falls through to the view-mode branches.
     */
    public final LiveData<PagedList<FeedEntry>> createEntryList(final Context context, final int feedType,
                                                     final int categoryId, final boolean isCategory, final boolean isSearch,
                                                     final String query) {

        DataSource.Factory<Integer, FeedEntry> factory = null;

        // Search joins entries to the full-text table entries_fts by docid and uses MATCH. GROUP
        // BY entries.url collapses entries sharing a URL into one row.
        if (isSearch && !TextUtils.isEmpty(query)) {
            // feed type 2: bookmarks
            if (2 == feedType) {
                EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                // The second argument of acquire is the number of bind arguments and must match
                // the count of ? placeholders, here one.
                RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT entries.id, entries.feed_id, entries.title, entries.date, entries.date_millis, entries.url, entries.thumb_url, entries.excerpt, entries.is_unread, entries.is_recent_read, entries.is_bookmarked FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH ? AND (entries.is_bookmarked = 1) GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id",
                        1);
                if (query == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, query);
                }
                factory = new SearchBookmarkedEntriesFactory(dao, statement);
            } else {
                EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT entries.id, entries.feed_id, entries.title, entries.date, entries.date_millis, entries.url, entries.thumb_url, entries.excerpt, entries.is_unread, entries.is_recent_read, entries.is_bookmarked FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH ? GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id",
                        1);
                if (query == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, query);
                }
                factory = new SearchEntriesFactory(dao, statement);
            }
        } else if ("all_entries".equals(AppPrefs.getViewMode(context))) {
            // With sort-by-date off, the order is newest first (date_millis DESC, ties by lower
            // id). With it on (the else branch), ORDER BY date_millis, id DESC lists oldest first,
            // with ties by higher id first. Entries dated 100 and 200 appear as 200, 100 in the
            // first case and 100, 200 in the second.
            if (!AppPrefs.isSortByDate(context)) {
                if (2 == feedType) {
                    EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                    RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis DESC, id",
                            0);
                    factory = new BookmarkedEntriesDescFactory(dao, statement);
                } else if (isCategory) {
                    EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                    RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis DESC, id",
                            1);
                    // categoryId fills the single placeholder; branches without a category ignore
                    // it.
                    statement.bindLong(1, categoryId);
                    factory = new CategoryEntriesFactory(dao, statement);
                } else {
                    EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                    RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries GROUP BY url ORDER BY date_millis DESC, id",
                            0);
                    factory = new AllEntriesDescFactory(dao, statement);
                }
            } else {
                if (2 == feedType) {
                    EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                    RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis, id DESC",
                            0);
                    factory = new BookmarkedEntriesFactory(dao, statement);
                } else if (isCategory) {
                    EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                    RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis, id DESC",
                            1);
                    statement.bindLong(1, categoryId);
                    factory = new CategoryAllEntriesFactory(dao, statement);
                } else {
                    EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                    RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries GROUP BY url ORDER BY date_millis, id DESC",
                            0);
                    factory = new AllEntriesFactory(dao, statement);
                }
            }
        } else if (AppPrefs.isSortByDate(context)) {
            if (isCategory) {
                EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis, id DESC",
                        1);
                statement.bindLong(1, categoryId);
                factory = new UnreadCategoryEntriesFactory(dao, statement);
            } else {
                EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis, id DESC",
                        0);
                factory = new UnreadEntriesFactory(dao, statement);
            }
        } else {
            if (isCategory) {
                EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis DESC, id",
                        1);
                statement.bindLong(1, categoryId);
                factory = new UnreadCategoryEntriesDescFactory(dao, statement);
            } else {
                EntryDao2 dao = (EntryDao2) feedRepository.database.entryDao();
                RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis DESC, id",
                        0);
                factory = new UnreadEntriesDescFactory(dao, statement);
            }
        }

        PagedList.Config.Builder pagedListConfigBuilder = new PagedList.Config.Builder();
        // Each page load reads 20 rows; the other config fields keep the PagedList defaults.
        pagedListConfigBuilder.setPageSize(20);

        PagedList.Config pagedListConfig = pagedListConfigBuilder.build();

        if (pagedListConfig == null) {
            throw new IllegalArgumentException("PagedList.Config must be provided");
        }
        // Page loads run on this pool instead of the builder's default executor.
        Executor fetchExecutor = executors.networkExecutor;
        // The returned LiveData runs its query only while observed, which starts when loadEntries
        // adds it to the observed mediator.
        return new LivePagedListBuilder<>(factory, pagedListConfig).setFetchExecutor(fetchExecutor).build();
    }

    /**
     * Marks the entry read and recently read, so the unread view keeps it until counts refresh.
     */
    public void updateEntry(int entryId) {
        try {
            // Runs on the calling thread; any database exception is printed and dropped.
            feedRepository.database.entryDao().markRead(entryId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateFeedEntries(int feedId) {
        try {
            // Wraps the single feed in a one-element list so the batch state and flag updates can
            // be reused, applying state 0 and then flag 1.
            List feeds = Collections.singletonList(feedRepository.getFeed(feedId));
            feedRepository.updateFeedsState(0, feeds);
            feedRepository.updateFeedsFlag(1, feeds);
        } catch (Exception e) {
            // Failures, including one from looking up the feed, are printed and leave the caller
            // unaffected.
            e.printStackTrace();
        }
    }
}
