/*
 * Same as EntryListFactory; the supplied statement sets the filter and sort, and nothing here
 * does.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class UnreadCategoryEntriesDescFactory extends EntryListFactory {
    public UnreadCategoryEntriesDescFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
