/*
 * Passes its arguments straight to EntryListFactory, and the rows and their order come from the
 * statement.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class BookmarkedEntriesFactory extends EntryListFactory {
    public BookmarkedEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
