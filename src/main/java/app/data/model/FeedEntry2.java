package app.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A YouTube type: a channel (isChannel 1) or a playlist whose videos get a tab.
 */
@Entity(tableName = "youtube_types", indices = {@Index(value = "unique_id", unique = true)})
public class FeedEntry2 {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "unique_id")
    public String uniqueId;
    public String title;
    @ColumnInfo(name = "is_channel")
    public int isChannel;
}
