/*
 * Defines the inputhistory table of key and value pairs, with the time each was last used, and
 * reads one cursor row into an InputHistoryTable for use and logging.
 */
package de.belmeza.yellowfleetapp.database;

import android.database.Cursor;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class InputHistoryTable
{
    public static final String TABLE = "inputhistory";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_LASTUSE = "lastuse";

    /**
     * No column is unique, so the same key, and even the same key and value, can occur in several
     * rows; lastuse is the only time stored.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_KEY + " text not null, " +
            COLUMN_VALUE + " text not null, " +
            COLUMN_LASTUSE + " integer not null" +
            " );";

    public int Id;
    public String Key;
    public String Value;
    public Long LastUse;

    public static InputHistoryTable getItem(Cursor cursor)
    {
        InputHistoryTable result = new InputHistoryTable();

        result.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        result.Key = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_KEY));
        result.Value = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALUE));
        // getLong returns a primitive, so LastUse is set after getItem even though the field is
        // boxed.
        result.LastUse = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LASTUSE));

        return result;
    }

    @NonNull
    @Override
    public String toString()
    {
        // LastUse is formatted with DateTimeUtils.toLogString, while the other fields are printed
        // as they are.
        return "[Id=" + Id + ",Key=" + Key + ",Value=" + Value + ",LastUse=" + DateTimeUtils.toLogString(LastUse) + "]";
    }
}
