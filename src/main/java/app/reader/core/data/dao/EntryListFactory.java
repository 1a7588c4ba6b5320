/*
 * Turns a prepared Room statement into a paging DataSource.Factory of FeedEntry rows. Each
 * create() returns a fresh LimitOffsetDataSource over the same statement and dao's database. When
 * that source is invalidated, the paging library calls create() again.
 */
package app.reader.core.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;

import app.reader.core.data.entity.FeedEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of entries read with the given statement; the list reloads when entries change.
 */
public class EntryListFactory extends DataSource.Factory<Integer, FeedEntry> {
    public final EntryDao2 dao;
    public final RoomSQLiteQuery statement;

    public EntryListFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public DataSource<Integer, FeedEntry> create() {
        // LimitOffsetDataSource adds LIMIT and OFFSET to the statement for each page and
        // invalidates itself when entries or entries_fts change; false means pages are not loaded
        // inside a transaction.
        return new LimitOffsetDataSource<FeedEntry>(dao.database, statement, false, "entries", "entries_fts") {
            @Override
            protected List<FeedEntry> convertRows(Cursor cursor) {
                List<FeedEntry> entries = new ArrayList<>();
                // The cursor holds only one page, so the loop reads all of it.
                while (cursor.moveToNext()) {
                    FeedEntry entry = new FeedEntry();
                    // Because of getColumnIndexOrThrow, every statement must select all eleven
                    // columns read below, as SELECT * FROM entries does; a missing column throws
                    // IllegalArgumentException.
                    entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    entry.feedId = cursor.getInt(cursor.getColumnIndexOrThrow("feed_id"));
                    entry.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    entry.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    entry.dateMillis = cursor.getLong(cursor.getColumnIndexOrThrow("date_millis"));
                    entry.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    entry.thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumb_url"));
                    entry.excerpt = cursor.getString(cursor.getColumnIndexOrThrow("excerpt"));
                    entry.isUnread = cursor.getInt(cursor.getColumnIndexOrThrow("is_unread"));
                    entry.isRecentRead = cursor.getInt(cursor.getColumnIndexOrThrow("is_recent_read"));
                    entry.isBookmarked = cursor.getInt(cursor.getColumnIndexOrThrow("is_bookmarked"));
                    entries.add(entry);
                }
                return entries;
            }
        };
    }
}
