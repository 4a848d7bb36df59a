/*
 * Defines the booking-history table and a row object that converts between cursor rows and
 * ContentValues. getItem reads one cursor row into a new object. prepareItem turns the fields back
 * into ContentValues for an insert, leaving out _id so that SQLite assigns it. History rows are
 * tied to bookings only through the portal id, which DatabaseHelper uses to group them.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.database;

import android.content.ContentValues;
import android.database.Cursor;

public class BookingHistoryTable extends BookingBase
{
    // Table-Name
    public static final String TABLE = "drivingtime_booking_history";

    // Table columns
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_PORTAL_ID = "h_portal_id";
    public static final String COLUMN_ODOMETER = "h_odometer";
    public static final String COLUMN_REMARKS = "h_remarks";
    public static final String COLUMN_ACTION_ID = "h_action_id";
    public static final String COLUMN_EDIT_DATE = "h_edit_date";
    public static final String COLUMN_GPS_DATE = "h_gps_date";

    /**
     * edit date is the only NOT NULL column, and prepareItem always supplies it because EditDate
     * is a primitive long.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " ("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_PORTAL_ID + " integer, "
            + COLUMN_GPS_DATE + " integer, "
            + COLUMN_ODOMETER + " integer, "
            + COLUMN_ACTION_ID + " integer, "
            + COLUMN_REMARKS + " String, "
            + COLUMN_EDIT_DATE + " integer not null "
            + ");";

    // Default properties
    public int Id;
    public int PortalId;
    public long Odometer;
    public String Remarks;
    public int Action;
    public long EditDate;
    public long GpsDate;

    /**
     * Starts with zero ids, dates and odometer, and an empty remarks string instead of null.
     */
    public BookingHistoryTable()
    {
        Id = 0;
        PortalId = 0;
        Odometer = 0;
        Remarks = "";
        Action = 0;
        EditDate = 0L;
        GpsDate = 0L;
    }

    /**
     * Id is not set and keeps the field default 0.
     */
    public BookingHistoryTable(int portalId, long odometer, String remarks, int action, long editDate, long gpsDate)
    {
        PortalId = portalId;
        Odometer = odometer;
        Remarks = remarks;
        Action = action;
        EditDate = editDate;
        GpsDate = gpsDate;
    }

    /**
     * Qualifies a column with its table, for example ("t", "c") gives "t.c"; DatabaseHelper uses
     * this in ORDER BY clauses.
     */
    public static String getColumn(String table, String column)
    {
        return table + "." + column;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the cursor
     * must carry all seven columns, as a SELECT * does.
     */
    public static BookingHistoryTable getItem(Cursor c)
    {
        BookingHistoryTable object = new BookingHistoryTable();
        object.PortalId = c.getInt(c.getColumnIndexOrThrow(BookingHistoryTable.COLUMN_PORTAL_ID));
        object.Id = c.getInt(c.getColumnIndexOrThrow(BookingHistoryTable.COLUMN_ID));
        object.Odometer = c.getLong(c.getColumnIndexOrThrow(BookingHistoryTable.COLUMN_ODOMETER));
        object.Remarks = c.getString(c.getColumnIndexOrThrow(BookingHistoryTable.COLUMN_REMARKS));
        object.Action = c.getInt(c.getColumnIndexOrThrow(BookingHistoryTable.COLUMN_ACTION_ID));
        object.EditDate = c.getLong(c.getColumnIndexOrThrow(BookingHistoryTable.COLUMN_EDIT_DATE));
        object.GpsDate = c.getLong(c.getColumnIndexOrThrow(BookingHistoryTable.COLUMN_GPS_DATE));
        return object;
    }

    /**
     * The id column is omitted, so these values suit an insert where SQLite assigns the key.
     */
    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();

        values.put(BookingHistoryTable.COLUMN_PORTAL_ID, PortalId);
        values.put(BookingHistoryTable.COLUMN_ODOMETER, Odometer);
        values.put(BookingHistoryTable.COLUMN_ACTION_ID, Action);
        values.put(BookingHistoryTable.COLUMN_REMARKS, Remarks);
        values.put(BookingHistoryTable.COLUMN_EDIT_DATE, EditDate);
        values.put(BookingHistoryTable.COLUMN_GPS_DATE, GpsDate);

        return values;
    }
}
