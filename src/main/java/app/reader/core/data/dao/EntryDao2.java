package app.reader.core.data.dao;

import androidx.room.RoomDatabase;

/**
 * Base of the entries DAO; keeps the database that the paging factories query.
 */
public abstract class EntryDao2 {
    /**
     * This must be the database whose tables the factories' statements read.
     */
    public final RoomDatabase database;

    public EntryDao2(RoomDatabase database) {
        // Subclasses built by Room pass their database here.
        this.database = database;
    }
}
