/*
 * Maps one row of the notes_categories table to a plain object and back: getItem reads a Cursor
 * row by column name, prepareItem builds ContentValues for an insert or update, and
 * DATABASE_CREATE holds the schema that DatabaseHelper runs when the database is created.
 */
package de.belmeza.yellowfleetapp.digiFolder.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

public class CategoryTable
{
    public static final String TABLE = "notes_categories";

    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_SORT_NO     = "sortNo";
    public static final String COLUMN_DESCRIPTION = "descr";

    public int    Id;
    public int    SortNo;
    public String Description;

    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " (" + COLUMN_ID + " integer primary key, " +
            COLUMN_SORT_NO     + " integer default 0, " +
            COLUMN_DESCRIPTION + " text not null " +
            ");";

    /**
     * Looks each column up by name, so the cursor must include _id, sortNo and descr;
     * getColumnIndexOrThrow throws if one of them is missing.
     */
    public static CategoryTable getItem(Cursor p_Cursor)
    {
        CategoryTable item = new CategoryTable();
        item.Id          = p_Cursor.getInt(p_Cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.SortNo      = p_Cursor.getInt(p_Cursor.getColumnIndexOrThrow(COLUMN_SORT_NO));
        item.Description = p_Cursor.getString(p_Cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
        return item;
    }

    /**
     * Id is left out, so on insert SQLite assigns the integer primary key itself.
     */
    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SORT_NO, SortNo);
        values.put(COLUMN_DESCRIPTION, Description);

        return values;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "[Id=" + Id + ",SortNo=" + SortNo + ",Description=" + Description + "]";
    }
}
