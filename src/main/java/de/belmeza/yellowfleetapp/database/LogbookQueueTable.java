/*
 * Maps rows of the logbookqueue table to objects and prepares the logbook-specific insert values.
 * getItem reads the four logbook columns and then lets BaseQueueTable.getItem fill the shared
 * queue columns from the same cursor. prepareItem returns only the four logbook columns, so the
 * caller must merge in the queue columns before inserting, because the schema marks every column
 * not null. toString puts the base class text first, followed by the logbook fields.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;

/**
 * Queued logbook entries.
 *
 * Table: logbookqueue
 */
@Deprecated
class LogbookQueueTable extends BaseQueueTable
{
    public static final String TABLE = "logbookqueue";
    /**
     * The first seventeen columns are the shared queue columns, and logbookid, identifier, title
     * and reason follow them.
     */
    public static final String DATABASE_CREATE = "create table if not exists logbookqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, logbookid integer not null, identifier text not null, title text not null, reason text not null );";

    public static final String COLUMN_LOGBOOKID = "logbookid";
    public static final String COLUMN_IDENTIFIER = "identifier";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_REASON = "reason";

    public int LogbookId;
    public String Identifier;
    public String Title;
    public String Reason;

    /**
     * A missing column makes getColumnIndexOrThrow throw, so the query must select the logbook
     * columns as well as the shared columns.
     */
    public static LogbookQueueTable getItem(Cursor cursor) throws JSONException
    {
        LogbookQueueTable item = new LogbookQueueTable();
        item.LogbookId = cursor.getInt( cursor.getColumnIndexOrThrow(COLUMN_LOGBOOKID) );
        item.Identifier = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER));
        item.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        item.Reason = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REASON));

        BaseQueueTable.getItem(item, cursor);
        return item;
    }

    /**
     * None of the queue bookkeeping columns are set here, so inserting these values alone breaks
     * the not-null constraints.
     */
    public static ContentValues prepareItem(int logbookId, String identifier, String title, String reason)
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_LOGBOOKID, logbookId);
        values.put(COLUMN_IDENTIFIER, identifier);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_REASON, reason);

        return values;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // The superclass text sits inside this item's brackets, so its fields come before
        // LogbookId.
        sb.append(super.toString());

        sb.append(",LogbookId=");
        sb.append(LogbookId);

        sb.append(",Identifier=");
        sb.append(Identifier);

        sb.append(",Title=");
        sb.append(Title);

        sb.append(",Reason=");
        sb.append(Reason);

        sb.append("]");
        return sb.toString();
    }
}
