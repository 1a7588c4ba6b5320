/*
 * Declares the six Room tables and the two DAOs. At version 1 with no exported schema, any change
 * to these entities needs a version bump and a migration, or Room fails when it opens the
 * database.
 */
package app.core.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.core.model.FeedCategory;
import app.core.model.FeedSource;
import app.data.model.FeedEntry2;
import app.data.model.YoutubeVideo;
import app.feed.reader.data.db.EntryDaoImpl;
import app.reader.core.data.entity.FeedEntry;
import app.reader.core.data.entity.FeedEntryFts;

/**
 * The app's database, file feeds.db.
 */
@Database(entities = {FeedEntry.class, FeedEntryFts.class, FeedSource.class, FeedCategory.class,
        FeedEntry2.class, YoutubeVideo.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract EntryDaoImpl entryDao();

    public abstract FeedDao feedDao();
}
