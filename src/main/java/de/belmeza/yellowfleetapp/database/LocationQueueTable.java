/*
 * Maps rows of the locationqueue table to objects and builds the ContentValues used to insert
 * them. getItem reads the three columns owned by this table and then hands the same cursor to
 * PBaseTable.getBaseItem to fill the shared columns. prepareItem sets only interval, msgtype, gps,
 * gpsfix and payload, so the caller must add the remaining columns before inserting.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.core.gps.GpsPoint;

import org.json.JSONException;

/**
 * Queued location updates.
 *
 * Table: locationqueue
 */
public class LocationQueueTable extends PBaseTable
{
    public static final String TABLE = "locationqueue";
    /**
     * Every column is not null, so an insert fails unless the caller also supplies yfcounter,
     * imei, inserttime, updatetime, status, trycounter, driverkey and drivername.
     */
    public static final String DATABASE_CREATE = "create table if not exists locationqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, gpsfix integer not null, gps text not null, trycounter integer not null, driverkey text not null, drivername text not null, interval integer not null, msgtype integer not null, payload text not null);";

    public static final String COLUMN_INTERVAL = "interval";
    public static final String COLUMN_MSG_TYPE = "msgtype";
    public static final String COLUMN_PAYLOAD = "payload";

    public int Interval;
    public int MsgType;
    public String Payload;

    public static LocationQueueTable getItem(Cursor cursor) throws JSONException
    {
        LocationQueueTable item = new LocationQueueTable();
        // getColumnIndexOrThrow throws IllegalArgumentException when the query did not select the
        // column, so the cursor must include all three columns.
        item.Interval = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INTERVAL));
        item.MsgType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MSG_TYPE));
        item.Payload = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PAYLOAD));

        PBaseTable.getBaseItem(item, cursor);
        return item;
    }

    public static ContentValues prepareItem(GpsPoint gps, int interval, int msgType, String payload)
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_INTERVAL, interval);
        values.put(COLUMN_MSG_TYPE, msgType);
        // The point is stored as its text form, and gpsfix is written as 0 whatever the point
        // contains.
        values.put("gps", gps.toGpsString());
        values.put("gpsfix", 0);
        values.put(COLUMN_PAYLOAD, payload);

        return values;
    }
}
