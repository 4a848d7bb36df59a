/*
 * Holds queue rows for inventory changes. Each row stores a UUID, title, version, source type and
 * id, and a list of profile value changes kept as text, after the common queue columns of the
 * inventoryqueue table. getItem reads these columns, parses the profile text into ProfileValue
 * objects and then passes the result to the inherited two-argument getItem. prepareItem builds
 * only the inventory part of a row. The class is deprecated and package-private.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.inventory.ProfileValue;

import org.json.JSONException;

@Deprecated
class InventoryQueueTable extends BaseQueueTable
{
    public static final String TABLE = "inventoryqueue";

    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_PROFILE_CHANGES = "profilechanges";
    public static final String COLUMN_SOURCE_TYPE = "sourcetype";
    public static final String COLUMN_SOURCE_ID = "sourceid";


    /**
     * profilechanges is not null; getItem reads it into ProfileChanges, prepareItem leaves it to
     * the caller.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " (" +
        "_id integer primary key autoincrement, " +
        "yfcounter integer not null, " +
        "imei text not null, " +
        "inserttime integer not null, " +
        "updatetime integer not null, " +
        "status integer not null, " +
        "statustext text not null, " +
        "gpsqueued integer not null, " +
        "gpsfix integer not null, " +
        "gps text not null, " +
        "uploads integer not null, " +
        "uploaddata String not null, " +
        "trycounter integer not null, " +
        "retrycounter integer not null, " +
        "retrytime integer not null, " +
        "driverkey text not null, " +
        "drivername text not null, " +
        COLUMN_UUID + " text not null, " +
        COLUMN_TITLE + " text not null, " +
        COLUMN_VERSION + " integer not null, " +
        COLUMN_PROFILE_CHANGES + " text not null," +
        COLUMN_SOURCE_TYPE + " integer not null, " +
        COLUMN_SOURCE_ID + " integer not null" +
        " );";


    /**
     * UUID holds the string exactly as read from the column; nothing here parses it or checks its
     * format.
     */
    public String UUID;
    public String Title;
    public int Version;
    public short SourceType;
    public long SourceId;
    /**
     * Parsed from the profilechanges text by ProfileValue.getItems on read; no method here
     * converts it back into column text.
     */
    public ProfileValue[] ProfileChanges;

    /**
     * A cursor row that lacks any of these columns throws from getColumnIndexOrThrow. The declared
     * JSONException can come from ProfileValue.getItems or from the inherited getItem, and it
     * reaches the caller unhandled.
     */
    public static InventoryQueueTable getItem(Cursor cursor) throws JSONException
    {
        InventoryQueueTable result = new InventoryQueueTable();

        result.UUID = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UUID));
        result.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        result.Version = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VERSION));
        result.SourceType = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_SOURCE_TYPE));
        result.SourceId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SOURCE_ID));
        result.ProfileChanges = ProfileValue.getItems(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROFILE_CHANGES)));
        getItem(result, cursor);

        return result;
    }

    /**
     * version is accepted as a long although the Version field is an int. The value is stored
     * unchanged, so a number beyond int range would not fit when getItem later reads it with
     * getInt.
     */
    public static ContentValues prepareItem(String uuid, String title, long version,
                                            short sourceType, long sourceId)
        throws JSONException
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UUID, uuid);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_VERSION, version);
        values.put(COLUMN_SOURCE_TYPE, sourceType);
        values.put(COLUMN_SOURCE_ID, sourceId);
        return values;
    }

    @NonNull
    @Override
    public String toString()
    {
        // ProfileChanges is not part of this text; only the scalar inventory fields follow the
        // base class's output.
        return "[" + super.toString()
            + ",UUID=" + UUID
            + ",Title=" + Title
            + ",Version=" + Version
            + ",SourceType=" + SourceType
            + ",SourceId=" + SourceId
            + "]";
    }
}
