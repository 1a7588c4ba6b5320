package app.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A video of a YouTube type, kept in the order its pages arrived.
 */
@Entity(tableName = "youtube_videos", indices = {@Index("type_id")})
public class YoutubeVideo {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "type_id")
    public int typeId;
    @ColumnInfo(name = "video_id")
    public String videoId;
    public String title;
    public String date;
    @ColumnInfo(name = "thumb_url")
    public String thumbUrl;
}
