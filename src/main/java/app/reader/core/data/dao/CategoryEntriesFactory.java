/*
 * Inherits all its behaviour from EntryListFactory and only passes its two arguments up.
 */
package app.reader.core.data.dao;

import androidx.room.RoomSQLiteQuery;

public class CategoryEntriesFactory extends EntryListFactory {
    public CategoryEntriesFactory(EntryDao2 dao, RoomSQLiteQuery statement) {
        super(dao, statement);
    }
}
