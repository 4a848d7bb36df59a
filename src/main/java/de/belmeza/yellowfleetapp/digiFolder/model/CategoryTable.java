/*
 * Describes the notes_categories SQLite table and maps between its rows and CategoryTable objects
 * holding a numeric id, a sort number and a description. getItem reads one row from a Cursor,
 * prepareItem turns the fields back into ContentValues for writing, and toString formats them for
 * logs.
 */
package de.belmeza.yellowfleetapp.digiFolder.model;

import android.content.ContentValues;
import android.database.Cursor;

public class CategoryTable {

    public static final String TABLE = "notes_categories";

    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_SORT_NO     = "sortNo";
    public static final String COLUMN_DESCRIPTION = "descr";

    /* Database creation sql statement */
    public static final String DATABASE_CREATE =  "create table if not exists " + TABLE + " ("
                                                       + COLUMN_ID + " integer primary key, "
                                                       + COLUMN_SORT_NO + " integer default 0, "
                                                       + COLUMN_DESCRIPTION + " text not null "
                                                       + ");";

    public int     Id;
    public int     SortNo;
    public String  Description;

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on a row.
     * getColumnIndexOrThrow throws IllegalArgumentException if the query did not select one of the
     * three columns.
     */
    public static CategoryTable getItem(final Cursor cursor) {
        final CategoryTable result = new CategoryTable();

        // extract properties from cursor
        result.Id          = cursor.getInt(    cursor.getColumnIndexOrThrow(COLUMN_ID          ));
        result.SortNo      = cursor.getInt(    cursor.getColumnIndexOrThrow(COLUMN_SORT_NO     ));
        result.Description = cursor.getString( cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));

        return result;
    }

    /**
     * Gets the prepared database item to use in DB
     * @return Database item
     */
    public ContentValues prepareItem() {
        // Id is left out, so these values never set the _id primary key column; only the sort
        // number and description are written.
        ContentValues value = new ContentValues();

        value.put(COLUMN_SORT_NO,     SortNo);
        value.put(COLUMN_DESCRIPTION, Description);

        return value;
    }

    @Override
    public String toString() {
        return "[Id=" + Id
                + ",SortNo=" + SortNo
                + ",Description=" + Description
                + "]";
    }
}
