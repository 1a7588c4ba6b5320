/*
 * Forwards to EntryListFactory unchanged, so the statement must select every entries column that
 * it reads.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class SearchBookmarkedEntriesFactory extends EntryListFactory {
    public SearchBookmarkedEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
