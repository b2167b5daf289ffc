package com.drarerio.android.framework.util;

import android.database.Cursor;

/**
 * Static helpers for reading nullable column values from the current row of a cursor. A column
 * the cursor does not have reads the same as a null value.
 */
public class DatabaseUtil {

    /**
     * Returns the column's text on the current row, or null when the column is absent or null.
     */
    public static String optString(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for an unknown column. The isNull check means getString is only
        // reached for a non-null cell.
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    /**
     * Returns the column's value on the current row, or 0 when the column is absent or null.
     */
    public static int optInt(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        // A stored 0 reads the same as an absent or null column, so callers cannot tell them
        // apart.
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
    }

    /**
     * Booleans are stored as the integers 1 and 0, so any non-zero value reads as true. An absent
     * or null column gives false.
     */
    public static boolean optBool(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        // The && stops before getInt when the index is -1.
        return (index >= 0 && !cursor.isNull(index)) && cursor.getInt(index) != 0;
    }
}
