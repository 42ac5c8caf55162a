// Stand-in for the LitePal library, written for this project: a small subset over Android's own
// SQLite (one table per model class, one TEXT column per public field). Not the real library.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.FluentQuery;

import java.util.List;

public class LitePal {

    private static SQLiteDatabase sDatabase;

    /**
     * Opens (or creates) "lampcontrol.db" in the context's database path. Must run before any
     * other call; calling it again opens the database of the new context.
     */
    public static void initialize(Context context) {
        sDatabase = context.openOrCreateDatabase("lampcontrol.db", Context.MODE_PRIVATE, null);
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /**
     * conditions[0] is the where clause with ? placeholders, the rest are its arguments. No
     * conditions select all rows.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /**
     * All rows, in insertion order. Never null.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return where().find(modelClass);
    }

    /**
     * Deletes the rows matching the conditions (same form as where), or all rows when none are
     * given. Returns the number of rows deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return where(conditions).delete(modelClass);
    }
}
