/*
 * Gives the app one object that holds a Room database on feeds.db and forwards each read, delete
 * and update to its two DAOs, plus one WorkManager cancel. Each instance builds its own database
 * object. Room rejects main-thread queries unless they are allowed, and this builder does not
 * allow them.
 */
package app.core;

import android.content.Context;

import androidx.room.Room;
import androidx.work.WorkManager;

import feed.reader.app.service.FeedSyncWorker;

import app.core.db.AppDatabase;
import app.core.model.FeedCategory;
import app.core.model.FeedSource;
import app.data.model.FeedEntry2;

import java.util.List;

/**
 * Reads and writes the feed data; every call does database work, so none runs on the main thread.
 */
public class FeedRepository {
    public final Context context;
    public final AppDatabase database;

    public FeedRepository(Context context) {
        // The application context keeps the repository from holding on to an Activity.
        this.context = context.getApplicationContext();
        database = Room.databaseBuilder(this.context, AppDatabase.class, "feeds.db").build();
    }

    public List<FeedCategory> getCategories() {
        return database.feedDao().getCategories();
    }

    public void resetCategories() {
        database.feedDao().deleteCategories();
        database.feedDao().deleteFeeds();
        database.feedDao().deleteYoutubeTypes();
    }

    public void clearEntries() {
        database.entryDao().deleteAll();
    }

    /**
     * Cancels feed syncs still queued for the feeds being replaced; WorkManager tags every request
     * with its worker's class name.
     */
    public void prepareSync() {
        WorkManager.getInstance(context).cancelAllWorkByTag(FeedSyncWorker.class.getName());
    }

    public void refreshUnreadCounts() {
        database.entryDao().clearRecentRead();
        // clearRecentRead drops already-read entries from the unread view, then recountUnread
        // resets every feed's unread_count from the entries still marked unread.
        database.entryDao().recountUnread();
    }

    public FeedSource getFeed(int id) {
        return database.feedDao().getFeed(id);
    }

    public void updateFeedsState(int state, List<FeedSource> feeds) {
        for (FeedSource feed : feeds) {
            feed.state = state;
        }
        // The objects passed in are changed as well; @Update matches rows by primary key and skips
        // feeds that have no matching row.
        database.feedDao().updateFeeds(feeds);
    }

    public void updateFeedsFlag(int flag, List<FeedSource> feeds) {
        for (FeedSource feed : feeds) {
            feed.flag = flag;
        }
        database.feedDao().updateFeeds(feeds);
    }

    public List<FeedEntry2> getYoutubeTypes() {
        return database.feedDao().getYoutubeTypes();
    }

    public FeedEntry2 getYoutubeType(String uniqueId) {
        // Returns null when no type has this unique id.
        return database.feedDao().getYoutubeType(uniqueId);
    }
}
