package app.reader.core.data.entity;

import androidx.room.Entity;
import androidx.room.Fts4;

/**
 * Full-text index over the entries' title and excerpt; Room keeps it in step with entries.
 */
@Fts4(contentEntity = FeedEntry.class)
@Entity(tableName = "entries_fts")
public class FeedEntryFts {
    public String title;
    public String excerpt;
}
