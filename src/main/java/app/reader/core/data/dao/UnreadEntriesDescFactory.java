/*
 * Identical to EntryListFactory apart from its name; the statement carries all the filtering.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class UnreadEntriesDescFactory extends EntryListFactory {
    public UnreadEntriesDescFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
