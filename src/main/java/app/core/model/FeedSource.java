package app.core.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A feed address; state is 1 while it syncs, flag 1 once new entries arrived.
 */
@Entity(tableName = "feed")
public class FeedSource {
    /**
     * categoryId has no foreign key, so feeds outlive deleted categories unless they are removed
     * too, as resetCategories does.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "category_id")
    public int categoryId;
    public String title;
    public String url;
    public int state;
    public int flag;
    /**
     * Filled by EntryDaoImpl.recountUnread.
     */
    @ColumnInfo(name = "unread_count")
    public int unreadCount;
}
