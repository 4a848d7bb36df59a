package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.Html;

import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * data class for the db table "customdialogqueue"
 */
public class PnfTable extends PBaseTable
{
  /**
   * enumeration for the different ID types used in the response messages
   */
  public enum ID_TYPE
  {
    /**
     * The int value is what the type column stores and what fromDB matches against.
     */
    NONE(-1),
    /**
     * field id is an allocation id
     */
    ALLOCATION(0),
    /**
     * field id is a custom dialog id
     */
    DIALOG(1);

    /**
     * integer representation
     */
    private final int item;

    /**
     * constructor
     *
     * @param item integer representing an enum entry
     */
    ID_TYPE(int item)
    {
      this.item = item;
    }

    /**
     * gets the id for this enum entry
     *
     * @return integer representations
     */
    public int toDB()
    {
      return item;
    }

    /**
     * converts an integer id to the enum entry
     *
     * @param item integer id
     *
     * @return enum entry
     */
    public static ID_TYPE fromDB(int item)
    {
      // Linear search over the few entries. A stored value matching no entry throws, so the whole
      // row cannot be read.
      for(ID_TYPE t : ID_TYPE.values())
      {
        if(item == t.item)
        {
          return t;
        }
      }
      throw new IllegalArgumentException("there is not such a state in enum - STATE_ACTION");
    }
  }

  /**
   * record containing information about on uploaded file
   *
   * @param fileName     name of the file
   * @param tryCounter   counter for tries to upload the file
   * @param responseCode response code for the upload
   * @param responseMsg  response message for the upload
   */
  public record UploadEntry(String fileName, int tryCounter, int responseCode, String responseMsg)
  {
    /**
     * convenience constructor with try counter zero and empty response message
     *
     * @param fileName name of the file
     */
    public UploadEntry(String fileName)
    {
      this(fileName, 0, 0, "");
    }

    /**
     * initialize the entry from another, resets try counter to zero
     *
     * @param other other entry
     */
    @SuppressWarnings("unused")
    public UploadEntry(UploadEntry other)
    {
      // Keeps the last response but resets the try counter to zero.
      this(other.fileName, 0, other.responseCode, other.responseMsg);
    }

    /**
     * Parsing the given json array iterates through and create a list of
     * {@link de.belmeza.yellowfleetapp.database.PnfTable.UploadEntry}'s.<br>
     * From json array entry:
     * <pre>
     *   e.g. [{
     *     "fileName":"img1234.png"
     *   },{...}]
     * </pre>
     * This will create a list of file name entries itemized for each found file
     *
     * @param jsonArray JSON array where the upload data are present
     *
     * @return Array of file objects representing the uploading files
     *
     * @throws JSONException Parsing and converting of the JSON data from string is very cumbersome, but just in case we encounter some kind of error, throw an exception
     */
    public static UploadEntry[] getItems(String jsonArray) throws JSONException
    {
      // "fileName" is required, and getString throws JSONException without it. The other keys are
      // optional and default to 0 or "". The text "[]" gives an empty array. The JSON key is
      // "responseMessage", not the field name.
      JSONArray array = new JSONArray(jsonArray);
      UploadEntry[] entries = new UploadEntry[array.length()];
      for(int i = 0; i < array.length(); i++)
      {
        JSONObject o = array.getJSONObject(i);
        entries[i] = new UploadEntry(
            o.getString("fileName"),
            o.optInt("tryCounter"),
            o.optInt("responseCode"),
            o.optString("responseMessage"));
      }
      return entries;
    }

    /**
     * creates an upload data json array from the collection
     *
     * @param entries list of upload entries
     *
     * @return json array
     *
     * @throws JSONException something went wrong with creating the array json
     */
    public static JSONArray toJsonArray(Collection<UploadEntry> entries) throws JSONException
    {
      JSONArray jsonArray = new JSONArray();
      for(UploadEntry entry : entries)
      {
        jsonArray.put(entry.toJsonObject());
      }
      return jsonArray;
    }

    /**
     * generates a json object from this entry
     *
     * @return json object
     *
     * @throws JSONException     something went wrong while creating the json object
     * @throws NullPointerException object was null
     */
    public JSONObject toJsonObject() throws JSONException, NullPointerException
    {
      // Zero counters and blank messages are left out. getItems reads missing keys back as 0 and
      // "", so a write followed by a read gives the same values. A null responseMsg throws at
      // isBlank.
      JSONObject o = new JSONObject().put("fileName", fileName);
      if(tryCounter != 0)
      {
        o.put("tryCounter", tryCounter);
      }
      if(responseCode != 0)
      {
        o.put("responseCode", responseCode);
      }
      if(!responseMsg.isBlank())
      {
        o.put("responseMessage", responseMsg);
      }

      return o;
    }

    @Override
    public String toString()
    {
      return "[FileName=" + fileName
          + ",TryCounter=" + tryCounter
          + ",ResponseCode=" + responseCode
          + ",ResponseMessage=" + responseMsg
          + "]";
    }
  }

  /**
   * name of the database table
   */
  public static final String TABLE = "customdialogqueue";

  // additional columns for the custom dialog package

  /**
   * column name for the status text received with a response message
   */
  public static final String COLUMN_STATUS_TEXT    = "statustext";
  /**
   * column name for the gps queued
   */
  public static final String COLUMN_GPS_QUEUED     = "gpsqueued";
  /**
   * column name for the flag whether the entry has uploads
   */
  public static final String COLUMN_UPLOADS        = "uploads";
  /**
   * column name for the data of the file attachments
   */
  public static final String COLUMN_UPLOAD_DATA    = "uploaddata";
  /**
   * column name for upload retry counter
   */
  public static final String COLUMN_RETRY_COUNTER  = "retrycounter";
  /**
   * column name for last retry time
   */
  public static final String COLUMN_RETRY_TIME     = "retrytime";
  /**
   * column name for the fragment id of this message<br/>
   * the number of fragments is defined in
   * {@link de.belmeza.yellowfleetapp.database.PnfTable#COLUMN_FRAGMENT_COUNTER}
   */
  public static final String COLUMN_FRAGMENT       = "fragment";
  /**
   * column name for the fragment counter<br/>
   * This represents the number of fragments that this message was separated into
   */
  public static final String COLUMN_FRAGMENT_COUNTER = "fragmentcounter";
  /**
   * column name for the pnf id
   */
  public static final String COLUMN_PNF_ID         = "pnfid";
  /**
   * column name for the dialog id
   */
  public static final String COLUMN_DIALOG_ID      = "dialogid";
  /**
   * column name for the title
   */
  public static final String COLUMN_TITLE          = "title";
  /**
   * column name for the dialogs data<br/>
   * This contains a json array with the entries of the dialog
   */
  public static final String COLUMN_DATA           = "data";
  /**
   * column name for the data length
   */
  public static final String COLUMN_DATA_LENGTH    = "datalength";
  /**
   * column name for the source type<br/>
   * this indicates the queue entry that sent this message
   */
  public static final String COLUMN_SOURCE_TYPE    = "sourcetype";
  /**
   * column name for the source id<br/>
   * This is used to identify the queue entry that sent this
   */
  public static final String COLUMN_SOURCE_ID      = "sourceid";
  /**
   * column name for the pnf id type<br/>
   * This indicates, whether the pnf id represents an allocation or a custom dialog
   */
  public static final String COLUMN_TYPE           = "type";
  /**
   * column name for the parent pnf id
   */
  public static final String COLUMN_PARENT_PNF_ID  = "parentpnfid";
  /**
   * column name for the changed title
   */
  public static final String COLUMN_CHANGED_TITLE  = "ctitle";

  /**
   * database table generator for the PnfTable table
   */
  public static final String DATABASE_CREATE = "create table if not exists " + TABLE
      + " (_id integer primary key autoincrement, "
      + "yfcounter integer not null, "
      + "imei text not null, "
      + "inserttime integer not null, "
      + "updatetime integer not null, "
      + "status integer not null, "
      + COLUMN_STATUS_TEXT + " text not null, "

      + COLUMN_GPS_QUEUED + " integer not null, "
      + "gpsfix integer not null, "
      + "gps text not null, "
      + COLUMN_UPLOADS + " integer not null, "
      + COLUMN_UPLOAD_DATA + " String not null, "

      + "trycounter integer not null, "
      + COLUMN_RETRY_COUNTER + " integer not null, "
      + COLUMN_RETRY_TIME + " integer not null, "
      + "driverkey text not null, "
      + "drivername text not null, "

      + COLUMN_FRAGMENT + " integer not null, "
      + COLUMN_FRAGMENT_COUNTER + " integer not null, "
      + COLUMN_PNF_ID + " integer not null, "
      + COLUMN_DIALOG_ID + " integer not null, "
      + COLUMN_TITLE + " text not null, "
      + COLUMN_DATA + " text not null, "
      + COLUMN_DATA_LENGTH + " integer not null, "
      + COLUMN_SOURCE_TYPE + " integer not null, "
      + COLUMN_SOURCE_ID + " integer not null, "
      + COLUMN_TYPE + " integer not null, "
      + COLUMN_PARENT_PNF_ID + " integer not null,"
      + COLUMN_CHANGED_TITLE + " text not null);";

  /**
   * Indicator if gps point was queued for this item
   */
  public boolean GpsQueued;
  /**
   * Indicates if file uploads were made for this item
   */
  public boolean Uploads;
  /**
   * records of the upload files
   */
  public UploadEntry[] UploadData;
  /**
   * Counts the retries of this item
   */
  public int RetryCounter;
  /**
   * Stores the last retry time
   */
  public long RetryTime;

  /**
   * Status text given in the response
   */
  public String StatusText;

  /**
   * Indicates which fragment this message represents of a string that has been fragmented
   */
  public short Fragment;
  /**
   * Counts the amount of fragments that this message was split into
   */
  public short FragmentCounter;
  /**
   * pnf id of this entry
   */
  public long PnfId;

  /**
   * Dialog id this item was originated from
   */
  public int DialogId;

  /**
   * title of the dialog
   */
  public String Title;

  /**
   * List of custom dialog entries
   */
  public CustomDialogTable.CustomDialogEntry[] Data;

  /**
   * Length of the data array
   */
  public short DataLength;
  /**
   * Type of the entry which enqueued the dialog message
   */
  public FormSrcType SourceType;
  /**
   * Id of the queue entry which enqueued the dialog message
   */
  public long SourceId;
  /**
   * shows that pnf-id is used by allocation or by custom dialog
   */
  public ID_TYPE Type;
  /**
   * parent pnf of the child dialog
   */
  public long ParentPnfId;
  /**
   * changed title of the dialog
   */
  public String ChangedTitle;

  /**
   * Reads data from cursor and generates new PnfTable object out of the data
   *
   * @param cursor Cursor object that represent data from database
   *
   * @return PnfTable object
   *
   * @throws JSONException stupid JSON Object doing shit what i do not want to have to deal with :D
   */
  public static PnfTable getItem(Cursor cursor) throws JSONException
  {
    final PnfTable rval = new PnfTable();
    getBaseItem(rval, cursor);

    // Each column read below must exist in the cursor, or getColumnIndexOrThrow throws.
    rval.StatusText = cursor.getString(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_STATUS_TEXT));

    // Flags are stored as 0 or 1. Any stored value other than 1 reads as false.
    rval.GpsQueued  = 1 == cursor.getInt(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_GPS_QUEUED));
    rval.Uploads    = 1 == cursor.getInt(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_UPLOADS));
    // The column holds the JSON array written by prepareItem. Text that is not a JSON array makes
    // the whole read fail with JSONException.
    rval.UploadData = UploadEntry.getItems(cursor.getString(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_UPLOAD_DATA)));

    rval.RetryCounter = cursor.getInt(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_RETRY_COUNTER));
    rval.RetryTime    = cursor.getLong(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_RETRY_TIME));

    // The integer columns are read as short, so values outside the short range are truncated.
    rval.Fragment        = cursor.getShort(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_FRAGMENT));
    rval.FragmentCounter = cursor.getShort(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_FRAGMENT_COUNTER));
    rval.PnfId           = cursor.getLong(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_PNF_ID));
    rval.DialogId        = cursor.getInt(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_DIALOG_ID));

    rval.Title      = cursor.getString(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_TITLE));
    rval.DataLength = cursor.getShort(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_DATA_LENGTH));

    rval.SourceType     = FormSrcType.get(cursor.getInt(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_SOURCE_TYPE)));
    rval.SourceId       = cursor.getLong(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_SOURCE_ID));
    // An unknown stored type makes fromDB throw IllegalArgumentException.
    rval.Type           = ID_TYPE.fromDB(cursor.getInt(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_TYPE)));
    rval.ParentPnfId    = cursor.getLong(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_PARENT_PNF_ID));

    rval.Data        = CustomDialogTable.CustomDialogEntry.getItems(cursor.getString(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_DATA)));
    rval.ChangedTitle= cursor.getString(cursor.getColumnIndexOrThrow(PnfTable.COLUMN_CHANGED_TITLE));

    return rval;
  }

  /**
   * returns message, that should be sent
   *
   * @param item pnf to format
   *
   * @return message as String
   */
  public static String prepareCustomDialog(PnfTable item)
  {
    StringBuilder sb = new StringBuilder();
    GpsPoint      gp = new GpsPoint(item.Gps);

    // Only the first fragment carries the header: driver key, latitude, longitude, insert time,
    // satellites, then a constant "0".
    if(1 == item.Fragment)
    {
      sb.append(escape(item.DriverKey));
      sb.append("\u00a7");
      sb.append(gp.getLatitude());
      sb.append("\u00a7");
      sb.append(gp.getLongitude());
      sb.append("\u00a7");
      sb.append(DateTimeUtils.toProtocolDateTimeString(item.InsertTime));
      sb.append("\u00a7");
      sb.append(gp.getSatellites());
      sb.append("\u00a7");
      sb.append("0");
      sb.append("\u00a7");
    }

    for(int i = 0; i < item.Data.length; ++i)
    {
      // File entries send only "{s:…}", "{p:…}" or "{d:…}" with the file name minus its extension.
      // An empty file value sends nothing, but the separator after it still keeps the field
      // position.
      switch(item.Data[i].Type)
      {
        case TYPE_SIGNATURE:
          if(!item.Data[i].getValue().isEmpty())
          {
            sb.append(escape("{s:" + StorageUtils.getFileNameWithoutExtension(new File(item.Data[i].getValue())) + "}"));
          }
          break;
        case TYPE_PICTURE:
          if(!item.Data[i].getValue().isEmpty())
          {
            sb.append(escape("{p:" + StorageUtils.getFileNameWithoutExtension(new File(item.Data[i].getValue())) + "}"));
          }
          break;
        case TYPE_DOCUMENT:
          if(!item.Data[i].getValue().isEmpty())
          {
            sb.append(escape("{d:" + StorageUtils.getFileNameWithoutExtension(new File(item.Data[i].getValue())) + "}"));
          }
          break;
        default:
          sb.append(escape(item.Data[i].getValue()));
          break;
      }
      // A separator follows every entry except the last entry of the last fragment. A non-final
      // fragment therefore ends with a separator, and the next fragment continues the same field
      // list.
      if(item.Fragment != item.FragmentCounter || i != item.Data.length - 1)
      {
        sb.append("\u00a7");
      }
    }

    // pad the remaining fields up to 10 entries
    if(item.Fragment == item.FragmentCounter)
    {
      // This appends 10 − DataLength separators, e.g. DataLength 7 gives 3. A DataLength of 10 or
      // more appends none. The i == 10 pass does nothing.
      for(int i = item.DataLength; i <= 10; ++i)
      {
        if(i < 10)
        {
          sb.append("\u00a7");
        }
      }
    }
    // The final fragment always gets three more fields: source type, source id and parent PNF id.
    // Missing values leave those fields empty, so the field count stays fixed.
    if(item.Fragment == item.FragmentCounter)
    {
      // Only a positive source id counts as present. With zero or a negative id, the source type
      // is not sent either.
      if(0 < item.SourceId)
      {
        sb.append("\u00a7");
        sb.append(item.SourceType.toPnfDB());
        sb.append("\u00a7");
        sb.append(item.SourceId);
      }
      else
      {
        sb.append("\u00a7").append("\u00a7");
      }
      if(0 == item.ParentPnfId)
      {
        sb.append("\u00a7");
      }
      else
      {
        sb.append("\u00a7");
        sb.append(item.ParentPnfId);
      }
    }

    // Allocations send the dialog id as is, and every other type, NONE included, gets a '+'
    // prefix. Example: PnfId 5, DialogId 3, fragment 1 of 2, ALLOCATION gives "PNF|5|3|1|2|" +
    // body + "|*".
    String rval = prepare(item.Type == ID_TYPE.ALLOCATION ?
        "PNF|{0}|{1}|{2}|{3}|" : "PNF|{0}|+{1}|{2}|{3}|",
        item.PnfId, item.DialogId, item.Fragment, item.FragmentCounter) + sb + "|*";

    return rval;
  }

  /**
   * replaces the placeholders {0}, {1}, ... with the escaped arguments
   *
   * @param format format with placeholders
   * @param args   arguments for the placeholders
   *
   * @return formatted string
   */
  private static String prepare(String format, Object... args)
  {
    for(int i = 0; i < args.length; i++)
    {
      // Each argument is escaped before it replaces its placeholder, so a '|' in an id cannot
      // break the frame.
      format = format.replace("{" + i + "}", escape(args[i].toString()));
    }
    return format;
  }

  /**
   * escapes html and the protocol characters '|' and '/'
   *
   * @param value value to escape
   *
   * @return escaped value
   */
  private static String escape(String value)
  {
    return Html.escapeHtml(value).replace("|", "&#124;").replace("/", "&#47;");
  }

  /**
   * Creates for the queue entry from the given customdialogqueue entry for fragment
   *
   * @param fragment         Fragment id of this item
   * @param fragmentCounter  Amount of fragments the string got split into
   * @param pnfId            id of the entry
   * @param dialogId         id of the dialog, where the data has been provided for this dialog
   * @param title            title of the dialog
   * @param driver           driver this item belongs to
   * @param data             array of dialog entries
   * @param uploads          array of upload files
   * @param countedLength    counted length of entries
   * @param itemType         type of the originating queue type (form, response, ...)
   * @param itemId           id of the originating queue entry
   * @param type             pnf type of the new entry
   * @param parentId         parent id of the entry, or 0
   * @param changedTitle     changed title of the dialog
   *
   * @return ContentValue containing the fragment converted to database columns
   */
  public static ContentValues prepareItem(
      short fragment,
      short fragmentCounter,
      long pnfId,
      int dialogId,
      String title,
      Driver.Storage driver,
      JSONArray data,
      JSONArray uploads,
      short countedLength,
      FormSrcType itemType,
      long itemId,
      ID_TYPE type,
      long parentId,
      String changedTitle) throws JSONException
  {
    // Only the dialog-specific columns and the driver are set here. The base queue columns, status
    // text, GPS, retry and fragment-independent state columns are all NOT NULL, so the caller must
    // add them before inserting.
    ContentValues item = new ContentValues();
    item.put("driverkey", driver.Key);
    item.put("drivername", driver.Name);
    item.put(COLUMN_FRAGMENT, fragment);
    item.put(COLUMN_FRAGMENT_COUNTER, fragmentCounter);
    item.put(COLUMN_PNF_ID, pnfId);
    item.put(COLUMN_DIALOG_ID, dialogId);
    item.put(COLUMN_TITLE, title);

    // Stored as JSON text. getItem parses it back with CustomDialogEntry.getItems.
    item.put(COLUMN_DATA, data.toString());
    item.put(COLUMN_DATA_LENGTH, countedLength);
    item.put(COLUMN_SOURCE_TYPE, itemType.toDB());
    item.put(COLUMN_SOURCE_ID, itemId);

    int uploadsFlag = 0;
    // The flag is 1 exactly when the upload array is non-empty. Readers use it without parsing the
    // upload data.
    if(0 != uploads.length())
    {
      uploadsFlag = 1;
    }
    item.put(COLUMN_UPLOADS, uploadsFlag);
    item.put(COLUMN_UPLOAD_DATA, uploads.toString());

    item.put(COLUMN_TYPE, type.toDB());
    item.put(COLUMN_PARENT_PNF_ID, parentId);
    // The column is NOT NULL, so a missing changed title is stored as "".
    item.put(COLUMN_CHANGED_TITLE, changedTitle != null ? changedTitle : "");
    return item;
  }

  @Override
  public String toString()
  {
    return "[" + super.toString()
            + ",Fragment=" + Fragment
            + ",FragmentCounter=" + FragmentCounter
            + ",PnfId=" + PnfId
            + ",DialogId=" + DialogId
            + ",Title=" + Title
            + ",Data=" + Data.length
            + ",DataLength=" + DataLength
            + ",SourceType=" + SourceType
            + ",SourceId=" + SourceId
            + ",PnfStatus=<deprecated>"
            + ",Type=" + Type
            + "]";
  }
}
