/*
 * Maps rows of the messagequeue table to message objects and back. getItem reads the message
 * columns, decodes the JSON-array text of responses and files into String arrays, fills the
 * response fields only if the cursor carries those columns, and finally lets
 * BaseQueueTable.getItem fill the shared queue columns. prepareItem does the reverse for the
 * message columns only and leaves the queue columns to the caller. toString logs array lengths
 * instead of their contents.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Queued messages.
 *
 * Table: messagequeue
 */
@Deprecated
class MessageQueueTable extends BaseQueueTable
{
    public static final String TABLE = "messagequeue";
    public static final String DATABASE_CREATE = "create table if not exists messagequeue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, messageid integer not null, threadid integer not null, source integer not null, createdon integer not null, sender text not null, message text not null, read integer not null, responses text not null, files text not null );";

    public static final String COLUMN_MESSAGE_ID = "messageid";
    public static final String COLUMN_THREAD_ID = "threadid";
    /**
     * Values stored in the source column, which tell whether a message came from the device or
     * from the portal.
     */
    public static final short SOURCE_FROM_DEVICE = 10;
    public static final short SOURCE_FROM_PORTAL = 20;
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_CREATED_ON = "createdon";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_RESPONSES = "responses";
    public static final String COLUMN_FILES = "files";

    /**
     * These four columns are not in this table's create statement, and getItem reads them only
     * when the cursor includes them.
     */
    public static final String COLUMN_RESPONSE_ID = "responseid";
    public static final String COLUMN_RESPONSE_MESSAGE = "responsemessage";
    public static final String COLUMN_RESPONSE_INSERT_TIME = "responseinserttime";
    public static final String COLUMN_RESPONSE_STATUS = "responsestatus";

    public int MessageId;
    public long ThreadId;
    public short Source;
    public long CreatedOn;
    public String Sender;
    public String Message;
    public boolean Read;
    /**
     * Hold the decoded elements of the JSON arrays stored in the responses and files columns.
     */
    public String Responses[];
    public String Files[];

    // Response
    public int ResponseId;
    public String ResponseMessage;
    public long ResponseInsertTime;
    public MSG_STATE ResponseStatus;


    public static MessageQueueTable getItem(Cursor cursor) throws JSONException
    {
        MessageQueueTable item = new MessageQueueTable();
        item.MessageId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE_ID));
        item.ThreadId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_THREAD_ID));
        item.Source = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_SOURCE));
        item.CreatedOn = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED_ON));
        item.Sender = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SENDER));
        item.Message = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE));
        // Only a stored value of 1 counts as read, and any other number gives false.
        item.Read = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_READ)) == 1);

        // getColumnIndex returns -1 for a column the cursor lacks, which selects the defaults 0,
        // "", 0L and STATUS_READY_TO_PROCESS. Plain messagequeue queries therefore work, and
        // cursors that carry response data still fill these fields.
        item.ResponseId = (cursor.getColumnIndex(COLUMN_RESPONSE_ID) < 0) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_ID));
        item.ResponseMessage = (cursor.getColumnIndex(COLUMN_RESPONSE_MESSAGE) < 0) ? "" : cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_MESSAGE));
        item.ResponseInsertTime = (cursor.getColumnIndex(COLUMN_RESPONSE_INSERT_TIME) < 0) ? 0L : cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_INSERT_TIME));
        // The stored short is turned back into the enum through MSG_STATE.fromDB.
        item.ResponseStatus = (cursor.getColumnIndex(COLUMN_RESPONSE_STATUS) < 0) ? MSG_STATE.STATUS_READY_TO_PROCESS : MSG_STATE.fromDB( cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_STATUS)) );

        // The column holds JSON-array text, and text that does not parse makes JSONArray throw
        // JSONException. For example, the text ["Yes","No"] gives Responses = {"Yes", "No"}, and
        // [] gives an empty array.
        String json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RESPONSES) );
        JSONArray jsonResponses = new JSONArray(json);
        item.Responses = new String[jsonResponses.length()];
        for( int i=0; i < jsonResponses.length(); i+=1 ) item.Responses[i] = jsonResponses.getString(i);

        json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILES) );
        JSONArray jsonFiles = new JSONArray(json);
        item.Files = new String[jsonFiles.length()];
        for( int i=0; i < jsonFiles.length(); i+=1 ) item.Files[i] = jsonFiles.getString(i);

        // The shared queue columns are read last, from the same cursor row.
        BaseQueueTable.getItem(item, cursor);
        return item;
    }

    /**
     * Responses must be non-null because it is iterated directly. A null Files is written as the
     * empty array text [].
     */
    public ContentValues prepareItem()
    {
        JSONArray jsonResponses = new JSONArray();
        JSONArray jsonFiles = new JSONArray();

        for (String response : Responses)
        {
            jsonResponses.put(response);
        }

        if (Files != null)
        {
            for (String file : Files)
            {
                jsonFiles.put(file);
            }
        }

        ContentValues values = new ContentValues();

        values.put(COLUMN_MESSAGE_ID, MessageId);
        values.put(COLUMN_THREAD_ID, ThreadId);
        values.put(COLUMN_SOURCE, Source);
        values.put(COLUMN_CREATED_ON, CreatedOn);
        values.put(COLUMN_SENDER, Sender);
        values.put(COLUMN_MESSAGE, Message);
        // Android's SQLite binding stores a Boolean as 1 or 0, which matches the == 1 check in
        // getItem.
        values.put(COLUMN_READ, Read);
        values.put(COLUMN_RESPONSES, jsonResponses.toString());
        values.put(COLUMN_FILES, jsonFiles.toString());

        return values;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(super.toString());

        sb.append(",MessageId=");
        sb.append(MessageId);

        sb.append(",ThreadId=");
        sb.append(ThreadId);

        sb.append(",Source=");
        sb.append(Source);

        sb.append(",CreatedOn=");
        sb.append(CreatedOn);

        sb.append(",Sender=");
        sb.append(Sender);

        sb.append(",Message=");
        sb.append(Message);

        sb.append(",Read=");
        sb.append(Read);

        sb.append(",Responses=");
        // Both arrays must be non-null here, and only their lengths are logged.
        sb.append(Responses.length);

        sb.append(",Files=");
        sb.append(Files.length);

        sb.append(",ResponseId=");
        sb.append(ResponseId);

        sb.append(",ResponseMessage=");
        sb.append(ResponseMessage);

        sb.append(",ResponseInsertTime=");
        // The timestamp is logged through DateTimeUtils.toLogString and not as a raw number.
        sb.append(DateTimeUtils.toLogString(ResponseInsertTime));

        sb.append(",ResponseStatus=");
        sb.append(ResponseStatus);

        sb.append("]");

        return sb.toString();
    }
}
