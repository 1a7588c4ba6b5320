/*
 * Declares the inserts for entries and YouTube types.
 */
package app.core.db;

import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import app.data.model.FeedEntry2;
import app.reader.core.data.entity.FeedEntry;

import java.util.List;

/**
 * Inserts of the entries DAO.
 */
public interface EntryDao {
    /**
     * IGNORE skips types whose unique_id already exists, keeping their rows and ids.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(List<FeedEntry2> youtubeTypes);

    @Insert
    void insertEntries(List<FeedEntry> entries);
}
