/*
 * Holds the column names and fields shared by message queue tables, and copies a cursor row into
 * them. BASE_COLUMNS gives the shared SQL column definitions. getItem fills every field from the
 * current row, while getShortItem fills only the time, status and counter subset, and toString and
 * toShortString log the matching sets of fields. Both readers write into an instance that is
 * passed in rather than creating a new one.
 */
package de.belmeza.yellowfleetapp.database;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import org.json.JSONException;

class    BaseQueueTable
{
    public   static final   String  COLUMN_ID           = "_id";
    public   static final   String  COLUMN_IMEI         = "imei";
    public   static final   String  COLUMN_INSERT_TIME  = "inserttime";
    public   static final   String  COLUMN_UPDATE_TIME  = "updatetime";
    public   static final   String  COLUMN_STATUS       = "status";
    public   static final   String  COLUMN_STATUS_TEXT  = "statustext";
    public   static final   String  COLUMN_GPS_QUEUED   = "gpsqueued";
    public   static final   String  COLUMN_GPS_FIX      = "gpsfix";
    public   static final   String  COLUMN_GPS          = "gps";
    public   static final   String  COLUMN_UPLOADS      = "uploads";
    public   static final   String  COLUMN_UPLOAD_DATA  = "uploaddata";
    public   static final   String  COLUMN_TRY_COUNTER  = "trycounter";
    public   static final   String  COLUMN_RETRY_COUNTER= "retrycounter";
    public   static final   String  COLUMN_RETRY_TIME   = "retrytime";
    public   static final   String  COLUMN_YF_COUNTER   = "yfcounter";
    public   static final   String  COLUMN_DRIVER_KEY   = "driverkey";
    public   static final   String  COLUMN_DRIVER_NAME  = "drivername";

    /**
     * Ends with a comma and a space, so the SQL it is embedded in must follow it with more column
     * definitions and the closing parenthesis.
     */
    public   static final   String  BASE_COLUMNS        =
            COLUMN_ID            + " integer primary key autoincrement, " +
            COLUMN_YF_COUNTER    + " integer not null, " +
            COLUMN_IMEI          + " text not null, " +
            COLUMN_INSERT_TIME   + " integer not null, " +
            COLUMN_UPDATE_TIME   + " integer not null, " +
            COLUMN_STATUS        + " integer not null, " +
            COLUMN_STATUS_TEXT   + " text not null, " +
            COLUMN_GPS_QUEUED    + " integer not null, " +
            COLUMN_GPS_FIX       + " integer not null, " +
            COLUMN_GPS           + " text not null, " +
            COLUMN_UPLOADS       + " integer not null, " +
            COLUMN_UPLOAD_DATA   + " String not null, " +
            COLUMN_TRY_COUNTER   + " integer not null, " +
            COLUMN_RETRY_COUNTER + " integer not null, " +
            COLUMN_RETRY_TIME    + " integer not null, " +
            COLUMN_DRIVER_KEY    + " text not null, " +
            COLUMN_DRIVER_NAME   + " text not null, ";

    /**
     * These public fields mirror the columns one to one and are filled by getItem or getShortItem.
     */
    public  int         Id;
    public  int         YfCounter;
    public  String      Imei;
    public  long        InsertTime;
    public  long        UpdateTime;
    public  MSG_STATE   Status;
    public  String      StatusText;
    public  boolean     GpsQueued;
    public  boolean     GpsFix;
    public  String      Gps;
    public  boolean     Uploads;
    /**
     * Decoded from the text of the uploaddata column by PnfTable.UploadEntry.getItems.
     */
    public  PnfTable.UploadEntry[]  UploadData;
    public  short       TryCounter;
    public  int         RetryCounter;
    public  long        RetryTime;
    public  String      DriverKey;
    public  String      DriverName;

    public static class SyncStatus
    {
        public  boolean Animate;
        public  int     Drawable;
    }

    /**
     * Fills every field from the cursor's current row. Each getColumnIndexOrThrow throws
     * IllegalArgumentException if the query did not select that column, and JSONException is
     * declared for the decoding calls.
     */
    public static void getItem(BaseQueueTable table, Cursor c) throws JSONException
    {
        table.Id            = c.getInt (c.getColumnIndexOrThrow(COLUMN_ID));
        table.YfCounter     = c.getInt (c.getColumnIndexOrThrow(COLUMN_YF_COUNTER));
        table.Imei          = c.getString(c.getColumnIndexOrThrow(COLUMN_IMEI));
        table.InsertTime    = c.getLong(c.getColumnIndexOrThrow(COLUMN_INSERT_TIME));
        table.UpdateTime    = c.getLong(c.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        table.Status        = MSG_STATE.fromDB(c.getShort (c.getColumnIndexOrThrow(COLUMN_STATUS)));
        table.StatusText    = c.getString(c.getColumnIndexOrThrow(COLUMN_STATUS_TEXT));
        // Flags are stored as integers, and only exactly 1 reads as true, so 0 or any other value
        // is false.
        table.GpsQueued     = c.getInt (c.getColumnIndexOrThrow(COLUMN_GPS_QUEUED)) == 1;
        table.GpsFix        = c.getInt (c.getColumnIndexOrThrow(COLUMN_GPS_FIX)) == 1;
        table.Gps           = c.getString(c.getColumnIndexOrThrow(COLUMN_GPS));
        table.Uploads       = c.getInt (c.getColumnIndexOrThrow(COLUMN_UPLOADS)) == 1;
        table.UploadData    = PnfTable.UploadEntry.getItems(c.getString(c.getColumnIndexOrThrow(COLUMN_UPLOAD_DATA)));
        // Read as a short to match the field type.
        table.TryCounter    = c.getShort(c.getColumnIndexOrThrow(COLUMN_TRY_COUNTER));
        table.RetryCounter  = c.getInt(c.getColumnIndexOrThrow(COLUMN_RETRY_COUNTER));
        table.RetryTime     = c.getLong(c.getColumnIndexOrThrow(COLUMN_RETRY_TIME));
        table.DriverKey     = c.getString(c.getColumnIndexOrThrow(COLUMN_DRIVER_KEY));
        table.DriverName    = c.getString(c.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
    }

    /**
     * Reads only the id, times, status, counters and uploads flag, so a cursor over just those
     * columns is enough. The other fields keep whatever the instance held before.
     */
    public static void getShortItem(BaseQueueTable table, Cursor c) throws JSONException
    {
        table.Id            = c.getInt (c.getColumnIndexOrThrow(COLUMN_ID));
        table.InsertTime    = c.getLong(c.getColumnIndexOrThrow(COLUMN_INSERT_TIME));
        table.UpdateTime    = c.getLong(c.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        table.Status        = MSG_STATE.fromDB(c.getShort (c.getColumnIndexOrThrow(COLUMN_STATUS)));
        table.TryCounter    = c.getShort(c.getColumnIndexOrThrow(COLUMN_TRY_COUNTER));
        table.RetryCounter  = c.getInt(c.getColumnIndexOrThrow(COLUMN_RETRY_COUNTER));
        table.Uploads       = c.getInt (c.getColumnIndexOrThrow(COLUMN_UPLOADS)) == 1;
    }

    /**
     * Log form of the full record. UploadData appears only as its entry count, and the times are
     * formatted by DateTimeUtils.toLogString.
     */
    @Override
    public String toString()
    {
        return "Id=" + Id +
                ",InsertTime=" + DateTimeUtils.toLogString(InsertTime) +
                ",UpdateTime=" + DateTimeUtils.toLogString(UpdateTime) +
                ",Status=" + Status +
                ",StatusText=" + StatusText +
                ",GpsQueued=" + GpsQueued +
                ",GpsFix=" + GpsFix +
                ",Gps=" + Gps +
                ",Uploads=" + Uploads +
                ",UploadData=" + UploadData.length +
                ",TryCounter=" + TryCounter +
                ",RetryCounter=" + RetryCounter +
                ",RetryTime=" + DateTimeUtils.toLogString(RetryTime) +
                ",DriverKey=" + DriverKey +
                ",DriverName=" + DriverName;
    }

    /**
     * Prints exactly the seven fields that getShortItem fills.
     */
    public String toShortString()
    {
        return "Id=" + Id +
                ",InsertTime=" + DateTimeUtils.toLogString(InsertTime) +
                ",UpdateTime=" + DateTimeUtils.toLogString(UpdateTime) +
                ",Status=" + Status +
                ",TryCounter=" + TryCounter +
                ",RetryCounter=" + RetryCounter +
                ",Uploads=" + Uploads;
    }
}
