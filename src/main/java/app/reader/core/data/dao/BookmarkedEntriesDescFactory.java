/*
 * Behaves exactly like EntryListFactory; the statement passed in alone decides which entries
 * appear.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class BookmarkedEntriesDescFactory extends EntryListFactory {
    public BookmarkedEntriesDescFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
