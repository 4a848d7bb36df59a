/*
 * Defines the errorblacklist table, a list of error numbers, and converts between one of its rows
 * and an ErrorBlacklistTable through getItem and prepareItem.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

public class ErrorBlacklistTable
{
    public static final String TABLE = "errorblacklist";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ERRORNUMBER = "errornumber";

    public static final String DATABASE_CREATE = "create table if not exists " + TABLE +
            " (" + COLUMN_ID + " integer primary key autoincrement," +
            COLUMN_ERRORNUMBER + " integer not null" +
            " );";

    public int Id;
    public int ErrorNumber;

    public static ErrorBlacklistTable getItem(Cursor cursor)
    {
        ErrorBlacklistTable result = new ErrorBlacklistTable();

        result.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        result.ErrorNumber = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ERRORNUMBER));

        return result;
    }

    /**
     * Writes only the error number and leaves out _id, so the database assigns it on insert.
     * Nothing in the schema stops the same error number from being stored twice.
     */
    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ERRORNUMBER, this.ErrorNumber);
        return values;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "[Id=" + Id + ",ErrorNumber=" + ErrorNumber + "]";
    }
}
