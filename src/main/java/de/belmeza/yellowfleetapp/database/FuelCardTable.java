/*
 * Defines the fuelcard table and converts fuel cards between cursor rows, plain id and title
 * pairs, and ContentValues.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

public class FuelCardTable
{
    public static final String TABLE = "fuelcard";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";

    /**
     * _id is a plain integer primary key without autoincrement, and prepareItem writes it, so the
     * caller chooses each card's id; inserting an id that already exists conflicts with the
     * existing row.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE +
            " (" + COLUMN_ID + " integer primary key, " +
            COLUMN_TITLE + " text not null" +
            " );";

    public int Id;
    public String Title;

    /**
     * Builds a card from an id and title already in hand, without touching the database.
     */
    public static FuelCardTable getItem(int id, String title)
    {
        FuelCardTable result = new FuelCardTable();

        result.Id = id;
        result.Title = title;

        return result;
    }

    public static FuelCardTable getItem(Cursor cursor)
    {
        FuelCardTable result = new FuelCardTable();

        result.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        result.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));

        return result;
    }

    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, this.Id);
        values.put(COLUMN_TITLE, this.Title);
        return values;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "[Id=" + Id + ",Title=" + Title + "]";
    }
}
