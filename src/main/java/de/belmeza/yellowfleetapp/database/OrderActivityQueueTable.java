/*
 * Maps rows of the orderactivityqueue table to order activity objects and back, and turns an
 * order-type and status-type pair into display text. getItem reads the activity columns, parses
 * the data column as a JSON object, and then lets BaseQueueTable.getItem fill the shared queue
 * columns. prepareItem fills the activity columns plus inserttime and leaves the other queue
 * columns to the caller. getStatusTypeText reads localized strings through the application
 * context.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queued order activities (statuses, navigation, updates).
 *
 * Table: orderactivityqueue
 */
@Deprecated
class OrderActivityQueueTable extends BaseQueueTable
{
    public static final String TABLE = "orderactivityqueue";
    public static final String DATABASE_CREATE = "create table if not exists orderactivityqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, portalid integer not null, ordertype integer not null, statustype integer not null, description text not null, type integer not null, data text not null );";

    public static final String COLUMN_PORTAL_ID = "portalid";
    public static final String COLUMN_ORDER_TYPE = "ordertype";
    public static final String COLUMN_STATUS_TYPE = "statustype";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DATA = "data";

    /**
     * Values stored in the statustype column, which getStatusTypeText compares against.
     */
    public static final short STATUS_TYPE_STATUS     = 10;  // Status was changed
    public static final short STATUS_TYPE_NAVIGATION = 20;  // Navigation was started
    public static final short STATUS_TYPE_UPDATE     = 30;  // Object was updated
    public static final short STATUS_TYPE_FINAL      = 40;  // The final status was set

    public long PortalId;
    public short OrderType;
    public short StatusType;
    public String Description;
    public int Type;
    /**
     * Built from the data column. getItem always sets it, because a parse failure throws before
     * the item is returned.
     */
    public JSONObject Data;

    public static OrderActivityQueueTable getItem(Cursor cursor) throws JSONException
    {
        OrderActivityQueueTable item = new OrderActivityQueueTable();

        item.PortalId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PORTAL_ID));
        item.OrderType = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_ORDER_TYPE));
        item.StatusType = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_STATUS_TYPE));
        item.Description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
        item.Type = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
        // The column must contain JSON-object text, and anything else throws JSONException out of
        // getItem.
        item.Data = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA)));

        BaseQueueTable.getItem(item, cursor);
        return item;
    }

    public static ContentValues prepareItem(long portalId, int orderType, int statusType, String description, int type, JSONObject data)
    {
        // A null argument is stored as "{}", which keeps the not-null data column valid and
        // parseable by getItem.
        if (data == null) data = new JSONObject();

        ContentValues values = new ContentValues();

        // inserttime is stamped here with the current wall-clock milliseconds, unlike the other
        // queue prepareItem methods.
        values.put("inserttime", System.currentTimeMillis());
        values.put(COLUMN_PORTAL_ID, portalId);
        values.put(COLUMN_ORDER_TYPE, orderType);
        values.put(COLUMN_STATUS_TYPE, statusType);
        values.put(COLUMN_DESCRIPTION, description);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_DATA, data.toString());

        return values;
    }

    /**
     * Returns localized text for order type 10, 20 or 30 together with a matching status type, and
     * "" for every other pair. For example, (20, 20) gives navigation_started. (10, 20) falls
     * through to "" because tours have no navigation text, and STATUS_TYPE_FINAL matches no
     * branch, so it always gives "".
     */
    public static String getStatusTypeText( short orderType, short statusType )
    {
        switch(orderType)
        {
            case 10: // tour
                if (statusType == STATUS_TYPE_STATUS)
                {
                    return YellowFleetApp.getAppContext().getString(R.string.tour_status_set);
                }
                if (statusType == STATUS_TYPE_UPDATE)
                {
                    return YellowFleetApp.getAppContext().getString(R.string.tour_update);
                }
                // An order type without a matching status type breaks out of the switch and
                // reaches the empty-string return.
                break;
            case 20: // destination
                if (statusType == STATUS_TYPE_STATUS)
                {
                    return YellowFleetApp.getAppContext().getString(R.string.destination_status_set);
                }
                if (statusType == STATUS_TYPE_NAVIGATION)
                {
                    return YellowFleetApp.getAppContext().getString(R.string.navigation_started);
                }
                if (statusType == STATUS_TYPE_UPDATE)
                {
                    return YellowFleetApp.getAppContext().getString(R.string.destination_update);
                }
                break;
            case 30: // shipment
                if (statusType == STATUS_TYPE_STATUS)
                {
                    return YellowFleetApp.getAppContext().getString(R.string.shipment_status_set);
                }
                if (statusType == STATUS_TYPE_UPDATE)
                {
                    return YellowFleetApp.getAppContext().getString(R.string.shipment_update);
                }
                break;
        }

        return "";
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(super.toString());

        sb.append(",PortalId=");
        sb.append(PortalId);

        sb.append(",OrderType=");
        sb.append(OrderType);

        sb.append(",StatusType=");
        sb.append(StatusType);

        sb.append(",Description=");
        sb.append(Description);

        sb.append(",Type=");
        sb.append(Type);

        sb.append(",Data=");
        // Only the length of Data's JSON text is logged, which keeps the output short. Data must
        // be non-null here.
        sb.append( Data.toString().length() );

        sb.append("]");
        return sb.toString();
    }
}
