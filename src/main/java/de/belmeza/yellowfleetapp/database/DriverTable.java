/*
 * Defines the drivers table and turns the current cursor row into a DriverTable holding its id,
 * Hexkey, name and parent id.
 */
package de.belmeza.yellowfleetapp.database;

import android.database.Cursor;

public class DriverTable
{
    private static final String TAG = "DriverTable";
    public static final String TABLE = "drivers";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DRIVER_HEXKEY = "driver_hexkey";
    public static final String COLUMN_DRIVER_NAME = "driver_name";
    public static final String COLUMN_DRIVER_PARENT_ID = "driver_parent_id";

    public static final String DATABASE_CREATE = "create table if not exists "
        + TABLE
        + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_DRIVER_HEXKEY + " text not null, "
        + COLUMN_DRIVER_NAME + " text not null, "
        + COLUMN_DRIVER_PARENT_ID + " integer not null" +
        " );";

    public int Id;
    public String Hexkey;
    public String Name;
    /**
     * ParentId is boxed, but getItem fills it from getLong, so after getItem it holds a number and
     * is not null.
     */
    public Long ParentId;

    /**
     * Requires the cursor to sit on a row that contains all four columns; a missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static DriverTable getItem(Cursor cursor)
    {
        DriverTable result = new DriverTable();

        result.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        result.Hexkey = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_HEXKEY));
        result.Name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
        result.ParentId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_PARENT_ID));

        return result;
    }
}
