/*
 * A plain EntryListFactory: the caller's statement decides the rows, and the superclass reads
 * them.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class CategoryAllEntriesFactory extends EntryListFactory {
    public CategoryAllEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
