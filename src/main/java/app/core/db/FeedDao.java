/*
 * Room generates the SQL for each method. Category, feed and YouTube type rows are inserted, read,
 * updated and deleted here, and a type's videos are listed, counted, inserted and deleted by type
 * id.
 */
package app.core.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import app.core.model.FeedCategory;
import app.core.model.FeedSource;
import app.data.model.FeedEntry2;
import app.data.model.YoutubeVideo;

import java.util.List;

/**
 * Categories, feeds, YouTube types and their videos.
 */
@Dao
public interface FeedDao {
    @Insert
    void insertAll(List<FeedSource> sources);

    /**
     * Returns the new row id, which parseSources uses as the category id of its sources.
     */
    @Insert
    long insertCategory(FeedCategory category);

    @Query("SELECT * FROM categories ORDER BY id")
    List<FeedCategory> getCategories();

    @Query("SELECT * FROM feed WHERE id = :id")
    FeedSource getFeed(int id);

    @Query("SELECT * FROM feed")
    List<FeedSource> getFeeds();

    @Query("SELECT * FROM feed WHERE category_id = :categoryId")
    List<FeedSource> getCategoryFeeds(int categoryId);

    @Update
    void updateFeeds(List<FeedSource> feeds);

    @Query("DELETE FROM categories")
    void deleteCategories();

    @Query("DELETE FROM feed")
    void deleteFeeds();

    @Query("DELETE FROM youtube_types")
    void deleteYoutubeTypes();

    @Query("SELECT * FROM youtube_types ORDER BY id")
    List<FeedEntry2> getYoutubeTypes();

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM youtube_types WHERE unique_id = :uniqueId")
    FeedEntry2 getYoutubeType(String uniqueId);

    @Query("SELECT * FROM youtube_types WHERE id = :id")
    FeedEntry2 getYoutubeTypeById(int id);

    /**
     * The LiveData re-queries whenever youtube_videos changes, so newly inserted pages show up
     * without another call.
     */
    @Query("SELECT * FROM youtube_videos WHERE type_id = :typeId ORDER BY id")
    LiveData<List<YoutubeVideo>> getVideos(int typeId);

    @Query("SELECT COUNT(*) FROM youtube_videos WHERE type_id = :typeId")
    int countVideos(int typeId);

    @Insert
    void insertVideos(List<YoutubeVideo> videos);

    /**
     * Removes every video of one type; videos inserted afterwards get higher ids, so the id order
     * of getVideos follows arrival.
     */
    @Query("DELETE FROM youtube_videos WHERE type_id = :typeId")
    void deleteVideos(int typeId);
}
