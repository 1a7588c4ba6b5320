/*
 * Only a constructor forwarding to EntryListFactory, which builds the paged data source.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class UnreadEntriesFactory extends EntryListFactory {
    public UnreadEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
