/*
 * Room entity for the entries table, indexed by feed and url to serve the feed filters and the url
 * grouping; the flags are integers that queries test against 1.
 */
package app.reader.core.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One downloaded article of a feed, as listed and paged through.
 */
@Entity(tableName = "entries", indices = {@Index("feed_id"), @Index("url")})
public class FeedEntry {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "feed_id")
    public int feedId;
    public String title;
    public String date;
    @ColumnInfo(name = "date_millis")
    public long dateMillis;
    public String url;
    @ColumnInfo(name = "thumb_url")
    public String thumbUrl;
    public String excerpt;
    // Defaults to 1, so a newly built entry counts as unread.
    @ColumnInfo(name = "is_unread")
    public int isUnread = 1;
    @ColumnInfo(name = "is_recent_read")
    public int isRecentRead;
    @ColumnInfo(name = "is_bookmarked")
    public int isBookmarked;
}
