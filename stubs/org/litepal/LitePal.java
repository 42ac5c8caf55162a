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
     * The rows with the given ids, or all rows when no id is given. Never null.
     */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids.length == 0) {
            return where().find(modelClass);
        }
        String[] conditions = new String[ids.length + 1];
        StringBuilder clause = new StringBuilder("id in (");
        for (int i = 0; i < ids.length; i++) {
            clause.append(i == 0 ? "?" : ", ?");
            conditions[i + 1] = String.valueOf(ids[i]);
        }
        conditions[0] = clause.append(")").toString();
        return where(conditions).find(modelClass);
    }

    /**
     * Deletes the rows matching the conditions (same form as where), or all rows when none are
     * given. Returns the number of rows deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return where(conditions).delete(modelClass);
    }
}
