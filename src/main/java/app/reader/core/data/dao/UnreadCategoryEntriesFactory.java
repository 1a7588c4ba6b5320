/*
 * Passes dao and statement up, and EntryListFactory pages the statement's rows as entries.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class UnreadCategoryEntriesFactory extends EntryListFactory {
    public UnreadCategoryEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
