/*
 * A named group of feeds; Room assigns the id on insert.
 */
package app.core.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "categories")
public class FeedCategory {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
}
