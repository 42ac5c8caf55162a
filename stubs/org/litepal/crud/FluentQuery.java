// Stand-in for the LitePal library, written for this project: the query that LitePal.where
// returns. It lives beside LitePalSupport so that loaded objects keep their row id.
package org.litepal.crud;

import android.database.Cursor;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {

    private final String mWhere;
    private final String[] mArgs;

    /**
     * conditions[0] is the where clause with ? placeholders, the rest are its arguments.
     */
    public FluentQuery(String... conditions) {
        mWhere = conditions.length > 0 ? conditions[0] : null;
        mArgs = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = find(modelClass, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All matching rows in insertion order; an empty list when none matches.
     */
    public <T> List<T> find(Class<T> modelClass) {
        return find(modelClass, null);
    }

    public int delete(Class<?> modelClass) {
        return LitePal.getDatabase().delete(LitePalSupport.table(modelClass), mWhere, mArgs);
    }

    private <T> List<T> find(Class<T> modelClass, String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = LitePal.getDatabase().query(LitePalSupport.table(modelClass), null,
                mWhere, mArgs, null, null, "id", limit);
        try {
            while (cursor.moveToNext()) {
                T row = modelClass.getDeclaredConstructor().newInstance();
                ((LitePalSupport) row).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : LitePalSupport.columns(modelClass)) {
                    field.set(row, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
                }
                list.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
