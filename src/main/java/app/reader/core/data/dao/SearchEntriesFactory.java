/*
 * Has nothing of its own: EntryListFactory runs the given statement and converts the rows.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class SearchEntriesFactory extends EntryListFactory {
    public SearchEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
