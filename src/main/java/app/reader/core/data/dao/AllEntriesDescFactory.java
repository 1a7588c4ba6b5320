/*
 * Adds nothing to EntryListFactory and pages whichever statement it receives through dao's
 * database.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class AllEntriesDescFactory extends EntryListFactory {
    public AllEntriesDescFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
