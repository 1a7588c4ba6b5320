/*
 * Extends EntryDao2 so the paging factories can reach the database, and adds id lists,
 * single-entry reads and flag updates over the entries table. Every id query groups by url, so
 * each returns at most one id per url. Each list that has a Filtered twin is sorted the other way
 * by that twin.
 */
package app.feed.reader.data.db;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RoomDatabase;

import app.core.db.EntryDao;
import app.reader.core.data.dao.EntryDao2;
import app.reader.core.data.entity.FeedEntry;

import java.util.List;

/**
 * The entries DAO. The id queries return the ids in the order of the matching list query:
 * "Filtered" means oldest first, "Special" bookmarks, "Mode" the unread view.
 */
@Dao
public abstract class EntryDaoImpl extends EntryDao2 implements EntryDao {

    /**
     * Room's generated subclass calls this with the database, which EntryDao2 keeps for the paging
     * factories.
     */
    public EntryDaoImpl(RoomDatabase database) {
        super(database);
    }

    /**
     * Newest first, with ties broken by lower id first: ids 4 and 9 both at date 100 come out as
     * 4, 9, and the Filtered query gives 9, 4.
     */
    @Query("SELECT id FROM entries GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getAllEntryIds();

    @Query("SELECT id FROM entries GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getAllEntryIdsFiltered();

    /**
     * The category is resolved through the feed table, so entries of feeds outside it never match.
     */
    @Query("SELECT id FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getAllCategoryEntryIds(int categoryId);

    @Query("SELECT id FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getAllCategoryEntryIdsFiltered(int categoryId);

    @Query("SELECT id FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getAllSpecialEntryIds();

    @Query("SELECT id FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getAllSpecialEntryIdsFiltered();

    /**
     * Recently read entries stay in the unread view after markRead until clearRecentRead resets
     * them.
     */
    @Query("SELECT id FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getModeEntryIds();

    @Query("SELECT id FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getModeEntryIdsFiltered();

    @Query("SELECT id FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getModeCategoryEntryIds(int categoryId);

    @Query("SELECT id FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getModeCategoryEntryIdsFiltered(int categoryId);

    /**
     * The query uses FTS4 MATCH syntax over title and excerpt, and the join maps the entries_fts
     * docid to the entries id.
     */
    @Query("SELECT entries.id FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH :query GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id")
    public abstract int[] searchEntryIds(String query);

    @Query("SELECT entries.id FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH :query AND (entries.is_bookmarked = 1) GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id")
    public abstract int[] searchSpecialEntryIds(String query);

    @Query("SELECT * FROM entries WHERE id = :id")
    public abstract FeedEntry getEntry(int id);

    @Query("SELECT url FROM entries WHERE feed_id = :feedId")
    public abstract List<String> getUrls(int feedId);

    /**
     * Sets both flags in one statement, so the entry leaves the unread count but stays listed in
     * the unread view.
     */
    @Query("UPDATE entries SET is_unread = 0, is_recent_read = 1 WHERE id = :id")
    public abstract void markRead(int id);

    @Query("UPDATE entries SET is_recent_read = 0")
    public abstract void clearRecentRead();

    /**
     * A correlated subquery recounts every feed at once, and a feed with no unread entries gets 0.
     */
    @Query("UPDATE feed SET unread_count = (SELECT COUNT(*) FROM entries WHERE entries.feed_id = feed.id AND entries.is_unread = 1)")
    public abstract void recountUnread();

    @Query("DELETE FROM entries")
    public abstract void deleteAll();
}
