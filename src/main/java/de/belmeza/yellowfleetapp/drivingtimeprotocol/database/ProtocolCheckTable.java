/*
 * Schema constants for the protocol-check table. The worker's postSynch reads rows whose processed
 * value is 0, looks up bookings in the 24-hour window starting at checked_day, and sets processed
 * to 1 only once that window held bookings.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.database;

public class ProtocolCheckTable
{
    // Table name
    public static final String TABLE = "drivingtime_protocol_check";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DRIVER_HEXKEY = "driver_hexkey";
    public static final String COLUMN_CHECKED_DAY = "checked_day";
    public static final String COLUMN_PROCESSED = "processed";

    // Database SQL statements
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DRIVER_HEXKEY + " integer not null, "
            + COLUMN_CHECKED_DAY + " integer not null, "
            + COLUMN_PROCESSED + " integer "
            + ");";
}
