package de.belmeza.yellowfleetapp.utils;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Conversions of binary data and query results to text.
 */
public final class Converter
{
    private Converter() {}

    /**
     * Each byte as two upper case hex digits, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byteArrayToHexString(final byte[] data)
    {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (final byte b : data)
            sb.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
        return sb.toString();
    }

    /**
     * All rows of the cursor, from its first row on, as a JSON array with one object per row that
     * maps each column name to its value (null, number, text, or a blob as hex digits).
     */
    public static String cursorToString(final Cursor cursor) throws JSONException
    {
        final JSONArray rows = new JSONArray();
        final String[] columns = cursor.getColumnNames();

        if (cursor.moveToFirst())
        {
            do
            {
                final JSONObject row = new JSONObject();
                for (int i = 0; i < columns.length; i++)
                {
                    switch (cursor.getType(i))
                    {
                        case Cursor.FIELD_TYPE_NULL    -> row.put(columns[i], JSONObject.NULL);
                        case Cursor.FIELD_TYPE_INTEGER -> row.put(columns[i], cursor.getLong(i));
                        case Cursor.FIELD_TYPE_FLOAT   -> row.put(columns[i], cursor.getDouble(i));
                        case Cursor.FIELD_TYPE_BLOB    -> row.put(columns[i], byteArrayToHexString(cursor.getBlob(i)));
                        default                        -> row.put(columns[i], cursor.getString(i));
                    }
                }
                rows.put(row);
            }
            while (cursor.moveToNext());
        }

        return rows.toString();
    }
}
