/*
 * Holds one row of the logbook table, which has an id, an identifier and a title. Items come from
 * a cursor or straight from values, and prepareItem turns an item back into ContentValues with its
 * own id included. equals compares all three fields.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

public class LogbookTable
{
    public static final String TABLE = "logbook";
    /**
     * _id is a plain integer primary key without autoincrement, and prepareItem always writes Id,
     * so the row keeps the id held in the item.
     */
    public static final String DATABASE_CREATE = "create table if not exists logbook (_id integer primary key, identifier text not null, title text not null );";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_IDENTIFIER = "identifier";
    public static final String COLUMN_TITLE = "title";

    public int Id;
    public String Identifier;
    public String Title;

    /**
     * Builds an item from values without a database round trip.
     */
    public static LogbookTable getItem(int id, String identifier, String title)
    {
        LogbookTable item = new LogbookTable();
        item.Id = id;
        item.Identifier = identifier;
        item.Title = title;

        return item;
    }

    public static LogbookTable getItem(Cursor cursor)
    {
        LogbookTable item = new LogbookTable();
        item.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.Identifier = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER));
        item.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));

        return item;
    }

    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();

        // Id is written explicitly, so inserting an item whose id already exists breaks the
        // primary key rule unless a conflict strategy is used.
        values.put(COLUMN_ID, Id);
        values.put(COLUMN_IDENTIFIER, Identifier);
        values.put(COLUMN_TITLE, Title);

        return values;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof LogbookTable)
        {
            LogbookTable other = (LogbookTable) obj;
            // Identifier and Title on this object must be non-null, or the equals calls throw
            // NullPointerException.
            return (Id == other.Id) && Identifier.equals(other.Identifier) && Title.equals(other.Title);
        }

        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        sb.append("Id=");
        sb.append(Id);

        sb.append(",Identifier=");
        sb.append(Identifier);

        sb.append(",Title=");
        sb.append(Title);

        sb.append("]");
        return sb.toString();
    }


}
