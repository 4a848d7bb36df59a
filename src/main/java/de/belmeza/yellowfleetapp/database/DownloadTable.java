/*
 * Maps one row of the download table to a plain object and back. DATABASE_CREATE defines the
 * schema, getItem copies the current cursor row into a new instance, and prepareItem turns an
 * instance into ContentValues for an insert or update. Status, reason and media type are stored as
 * the small integer codes declared as constants, and IsHidden is stored as 1 or 0. Every column is
 * not null, so each field that prepareItem writes must be set before the values reach the
 * database. Only ReasonMessage gets a default there, and _id is never written, so the database
 * assigns it on insert.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class DownloadTable
{
    public static final String TABLE = "download";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_INSERT_TIME = "inserttime";
    public static final String COLUMN_UPDATE_TIME = "updatetime";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_FILE_NAME = "filename";
    public static final String COLUMN_FILE_SIZE = "filesize";
    public static final String COLUMN_DOWNLOADED_FILE_SIZE = "downloadedfilesize";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_REASON_MESSAGE = "reasonmessage";
    public static final String COLUMN_IS_HIDDEN = "ishidden";
    public static final String COLUMN_MEDIA_ID = "mediaid";
    public static final String COLUMN_MEDIA_TYPE = "mediatype";
    public static final String COLUMN_LAST_SHOWN = "lastshown";

    /**
     * All sixteen columns are not null, and nothing besides _id is unique, so two rows with the
     * same URL or file name are stored as separate downloads.
     */
    public static final String DATABASE_CREATE =
        "create table if not exists " + TABLE + " (" +
        COLUMN_ID + " integer primary key autoincrement, " +
        COLUMN_INSERT_TIME + " integer not null, " +
        COLUMN_UPDATE_TIME + " integer not null, " +
        COLUMN_TITLE + " text not null, " +
        COLUMN_DESCRIPTION + " text not null, " +
        COLUMN_URL + " text not null, " +
        COLUMN_FILE_NAME + " text not null, " +
        COLUMN_FILE_SIZE + " integer not null, " +
        COLUMN_DOWNLOADED_FILE_SIZE + " integer not null, " +
        COLUMN_STATUS + " integer not null, " +
        COLUMN_REASON + " integer not null, " +
        COLUMN_REASON_MESSAGE + " text not null, " +
        COLUMN_IS_HIDDEN + " integer not null, " +
        COLUMN_MEDIA_ID + " integer not null, " +
        COLUMN_MEDIA_TYPE + " integer not null, " +
        COLUMN_LAST_SHOWN + " integer not null " +
        ");";

    /**
     * Status codes are written verbatim into the status column, so changing a value here would
     * misread rows already stored.
     */
    public static final short STATUS_UNKNOWN = 0;
    public static final short STATUS_PENDING = 30;
    public static final short STATUS_RUNNING = 40;
    public static final short STATUS_PAUSED = 50;
    public static final short STATUS_SUCCESSFUL = 60;
    public static final short STATUS_FAILED = 70;

    /**
     * Reason codes go into the reason column the same way; a stored code not listed here still
     * loads, because getItem does no range check.
     */
    public static final short REASON_UNKNOWN                   = 10;
    public static final short REASON_NETWORK_NOT_CONNECTED     = 40;
    public static final short REASON_FILE_ALREADY_EXISTS       = 50;
    public static final short REASON_DOWNLOAD_ALREADY_EXISTS   = 55;
    public static final short REASON_FILE_ERROR                = 60;
    public static final short REASON_INSUFFICIENT_SPACE        = 80;

    /**
     * Media type codes are stored in mediatype; getItem copies whatever number is there without
     * mapping it to these constants.
     */
    public static final short MEDIA_TYPE_ORDER = 20;
    public static final short MEDIA_TYPE_MESSAGE = 30;
    public static final short MEDIA_TYPE_UPDATES = 90;
    public static final short MEDIA_TYPE_UPDATES_GZIP = 91;

    public int Id;
    public long InsertTime;
    public long UpdateTime;
    public String Title;
    public String Description;
    public String Url;
    public String FileName;
    public int FileSize;
    public int DownloadedFileSize;
    public short Status;
    /**
     * Reason is a boxed Short while its column is not null, so it has to be assigned before
     * prepareItem; getItem always fills it from the cursor.
     */
    public Short Reason;
    public String ReasonMessage;
    public boolean IsHidden;
    public int MediaId;
    public short MediaType;
    public long LastShown;

    /**
     * Reads the row the cursor currently points at, so the caller must position the cursor first.
     * Each column is looked up by name with getColumnIndexOrThrow, so a query that leaves out any
     * of the sixteen columns throws IllegalArgumentException instead of returning a partial
     * object.
     */
    public static DownloadTable getItem(Cursor cursor)
    {
        DownloadTable result = new DownloadTable();

        result.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        result.InsertTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSERT_TIME));
        result.UpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        result.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        result.Description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
        result.Url = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL));
        result.FileName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_NAME));
        result.FileSize = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FILE_SIZE));
        result.DownloadedFileSize = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOADED_FILE_SIZE));
        result.Status = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
        result.Reason = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_REASON));
        result.ReasonMessage = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REASON_MESSAGE));
        // Only a stored 1 counts as hidden; 0 or any other number reads as false, matching the 1
        // or 0 that prepareItem writes.
        result.IsHidden = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_HIDDEN)) == 1;
        result.MediaId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MEDIA_ID));
        result.MediaType = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_MEDIA_TYPE));
        result.LastShown = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_SHOWN));

        return result;
    }

    /**
     * Builds values for every column except _id, so the database assigns the id on insert and an
     * update leaves it unchanged.
     */
    public ContentValues prepareItem()
    {
        // Replaces a null ReasonMessage with an empty string on this object itself, because
        // reasonmessage is not null; the other String fields get no default and must be non-null
        // before calling.
        if (ReasonMessage == null)
            ReasonMessage = "";

        ContentValues values = new ContentValues();
        values.put(COLUMN_INSERT_TIME, this.InsertTime);
        values.put(COLUMN_UPDATE_TIME, this.UpdateTime);
        values.put(COLUMN_TITLE, this.Title);
        values.put(COLUMN_DESCRIPTION, this.Description);
        values.put(COLUMN_URL, this.Url);
        values.put(COLUMN_FILE_NAME, this.FileName);
        values.put(COLUMN_FILE_SIZE, this.FileSize);
        values.put(COLUMN_DOWNLOADED_FILE_SIZE, this.DownloadedFileSize);
        values.put(COLUMN_STATUS, this.Status);
        values.put(COLUMN_REASON, this.Reason);
        values.put(COLUMN_REASON_MESSAGE, this.ReasonMessage);
        values.put(COLUMN_IS_HIDDEN, this.IsHidden ? 1 : 0);
        values.put(COLUMN_MEDIA_ID, this.MediaId);
        values.put(COLUMN_MEDIA_TYPE, this.MediaType);
        values.put(COLUMN_LAST_SHOWN, this.LastShown);

        return values;
    }

    @NonNull
    @Override
    public String toString()
    {
        // InsertTime and UpdateTime are formatted through DateTimeUtils.toLogString, while
        // LastShown is printed as its raw number.
        return "[Id=" + Id
            + ",InsertTime=" + DateTimeUtils.toLogString(InsertTime)
            + ",UpdateTime=" + DateTimeUtils.toLogString(UpdateTime)
            + ",Title=" + Title
            + ",Description=" + Description
            + ",Url=" + Url
            + ",FileName=" + FileName
            + ",FileSize=" + FileSize
            + ",DownloadedFileSize=" + DownloadedFileSize
            + ",Status=" + Status
            + ",Reason=" + Reason
            + ",ReasonMessage=" + ReasonMessage
            + ",IsHidden=" + IsHidden
            + ",MediaId=" + MediaId
            + ",MediaType=" + MediaType
            + ",LastShown=" + LastShown
            + "]";
    }
}
