/*
 * Only forwards dao and statement to EntryListFactory, which does all the paging.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class AllEntriesFactory extends EntryListFactory {
    public AllEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
