// Replaces org.litepal.crud.LitePalSupport (LitePal, not served here); a replacement written from the
// app's callers (entity.ChangeModel extends it; ChangeModel.save() in YsActivity and ZipActivity).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A record whose subclass's own fields (String, int, long, boolean, double) are stored as one row of
 * a table named after the class, with an added integer primary key "id".
 */
public class LitePalSupport {

    /** Inserts this object as a new row; true when the row was written. */
    public boolean save() {
        Class<?> type = getClass();
        String table = type.getSimpleName().toLowerCase();
        StringBuilder columns = new StringBuilder("id INTEGER PRIMARY KEY AUTOINCREMENT");
        ContentValues values = new ContentValues();
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                String name = field.getName().toLowerCase();
                Object value = field.get(this);
                String sqlType;
                if (fieldType == String.class) {
                    sqlType = "TEXT";
                    values.put(name, (String) value);
                } else if (fieldType == int.class || fieldType == Integer.class) {
                    sqlType = "INTEGER";
                    values.put(name, (Integer) value);
                } else if (fieldType == long.class || fieldType == Long.class) {
                    sqlType = "INTEGER";
                    values.put(name, (Long) value);
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    sqlType = "INTEGER";
                    values.put(name, (Boolean) value);
                } else if (fieldType == double.class || fieldType == Double.class) {
                    sqlType = "REAL";
                    values.put(name, (Double) value);
                } else {
                    continue;
                }
                columns.append(", ").append(name).append(' ').append(sqlType);
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        SQLiteDatabase db = LitePal.getDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
        return db.insert(table, null, values) != -1;
    }
}
