/*
 * Maps one event-key row between the SQLite table defined here, Android Parcels and JSON. getItem
 * builds an instance from a cursor row and prepareItem turns it back into ContentValues. The color
 * is six hex digits of text in the database but an int in memory. The Parcel constructor and
 * writeToParcel carry all five fields, including ekId, which the database mapping never fills.
 */
package de.belmeza.yellowfleetapp.event.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventKeysTable implements Parcelable {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SUBJECT = "ek_subject";
    public static final String COLUMN_KEY = "ek_key";
    public static final String COLUMN_COLOR = "ek_color";

    public static final String TABLE = "event_keys";

    /**
     * All three data columns are declared not null, so prepareItem supplies subject, key and color
     * text for every row it builds.
     */
    public static final String DATABASE_CREATE =
            "create table if not exists " +
                    TABLE +
                    " (" +
                    COLUMN_ID + " integer primary key, " +
                    COLUMN_SUBJECT + " text not null, " +
                    COLUMN_KEY + " text not null, " +
                    COLUMN_COLOR + " text not null" +
                    ");";

    /**
     * Reads the row at the cursor's current position; getColumnIndexOrThrow throws if a column is
     * missing from the projection. A stored color such as FF8800 is parsed as #FF8800, giving an
     * opaque int, and an empty string gives Color.BLACK. ekId keeps its default of -1.
     */
    public static EventKeysTable getItem(Cursor cursor)
    {
        EventKeysTable item = new EventKeysTable();

        item.id = cursor.getInt(cursor.getColumnIndexOrThrow(EventKeysTable.COLUMN_ID));
        item.setSubject(cursor.getString(cursor.getColumnIndexOrThrow(EventKeysTable.COLUMN_SUBJECT)));
        item.setKey(cursor.getString(cursor.getColumnIndexOrThrow(EventKeysTable.COLUMN_KEY)));
        String color = cursor.getString(cursor.getColumnIndexOrThrow(EventKeysTable.COLUMN_COLOR));
        if(color.isEmpty())
            item.color = Color.BLACK;
        else
            item.color = Color.parseColor("#" + color);
        return item;
    }

    public int ekId = -1;
    public int id = -1;
    public String subject = "";
    public String key = "";
    public int color = Color.BLACK;

    /**
     * Only the low 24 bits of color are written, so alpha is dropped: 0x80FF8800 becomes FF8800
     * and reads back through getItem as opaque 0xFFFF8800. Locale.ENGLISH keeps the hex digits in
     * ASCII whatever the device locale.
     */
    public ContentValues prepareItem()
    {
        final ContentValues values = new ContentValues();
        values.put(EventKeysTable.COLUMN_ID               , id);
        values.put(EventKeysTable.COLUMN_SUBJECT          , subject);
        values.put(EventKeysTable.COLUMN_KEY              , key);
        values.put(EventKeysTable.COLUMN_COLOR            , String.format(Locale.ENGLISH,"%06X", 0xFFFFFF & color));
        return values;
    }

    @Override
    public String toString() {
        return "[Id=" + id + ",Subject=" + subject + ",Identification=" + key + ",Color=" + String.format(Locale.ENGLISH,"%06X", 0xFFFFFF & color) + "]";
    }

    /**
     * Wraps id, subject and key in an object under the key data; color and ekId are not included.
     */
    public JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();
        final JSONObject item = new JSONObject();

        item.put(COLUMN_ID      , id);
        item.put(COLUMN_SUBJECT , subject);
        item.put(COLUMN_KEY     , key);

        json.put("data", item);

        return json;
    }

    /**
     * Compares all five fields, with TextUtils.equals treating two null strings as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof EventKeysTable) {
            EventKeysTable ek = (EventKeysTable) obj;
            return (id == ek.id) && (ekId == ek.ekId) &&
                    (color == ek.color) &&
                    TextUtils.equals(subject,ek.subject) &&
                    TextUtils.equals(key, ek.key);
        }
        return false;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public EventKeysTable()
    {

    }

    /**
     * Reads fields in the same order writeToParcel writes them (ekId, id, subject, key, color);
     * changing one side without the other mixes up the values.
     */
    protected EventKeysTable(Parcel in) {
        ekId = in.readInt();
        id = in.readInt();
        subject = in.readString();
        key = in.readString();
        color = in.readInt();
    }

    public static final Creator<EventKeysTable> CREATOR = new Creator<EventKeysTable>() {
        @Override
        public EventKeysTable createFromParcel(Parcel in) {
            return new EventKeysTable(in);
        }

        @Override
        public EventKeysTable[] newArray(int size) {
            return new EventKeysTable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ekId);
        dest.writeInt(id);
        dest.writeString(subject);
        dest.writeString(key);
        dest.writeInt(color);
    }
}
