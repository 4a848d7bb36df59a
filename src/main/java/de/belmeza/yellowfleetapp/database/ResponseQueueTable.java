package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @deprecated data class for the db table "responsequeue"
 */
@Deprecated
class ResponseQueueTable extends BaseQueueTable
{
  public static final String TABLE = "responsequeue";
  public static final String COLUMN_TYPE = "type";
  public static final String COLUMN_DATA = "data";

  /**
   * Same base queue columns as the PNF table, followed by a type and a JSON data column.
   */
  public static final String DATABASE_CREATE = "create table if not exists " + TABLE
      + " (_id integer primary key autoincrement, "
      + "yfcounter integer not null, "
      + "imei text not null, "
      + "inserttime integer not null, "
      + "updatetime integer not null, "
      + "status integer not null, "
      + "statustext text not null, "

      + "gpsqueued integer not null, "
      + "gpsfix integer not null, "
      + "gps text not null, "
      + "uploads integer not null, "
      + "uploaddata String not null, "

      + "trycounter integer not null, "
      + "retrycounter integer not null, "
      + "retrytime integer not null, "
      + "driverkey text not null, "
      + "drivername text not null, "
      + COLUMN_TYPE + " integer not null, "
      + COLUMN_DATA + " text not null"
      + " );";

  public int Type;
  public JSONObject Data;

  /**
   * Reads data from cursor and generates new ResponseQueueTable object out of the data
   *
   * @param cursor Cursor object that represent data from database
   * @return ResponseQueueTable object
   * @throws JSONException stupid JSON Object doing shit what i do not want to have to deal with :D
   */
  public static ResponseQueueTable getItem(Cursor cursor) throws JSONException
  {
    final ResponseQueueTable rval = new ResponseQueueTable();

    // The own columns are read first, then BaseQueueTable.getItem fills the base fields. The data
    // column must hold JSON object text, or JSONException is thrown.
    rval.Type = cursor.getInt(cursor.getColumnIndexOrThrow(ResponseQueueTable.COLUMN_TYPE));
    rval.Data = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(ResponseQueueTable.COLUMN_DATA)));

    BaseQueueTable.getItem(rval, cursor);
    return rval;
  }

  /**
   * Generates ContentValue object for ResponseQueueTable object
   *
   * @param type Type of the message
   * @param data Response data
   * @return ContentValue object to be enqueued in database
   */
  public static ContentValues prepareItem(int type, JSONObject data)
  {
    // A null data object is stored as "{}". This keeps the NOT NULL column valid and lets getItem
    // parse it.
    if(data == null) { data = new JSONObject(); }

    // Only type and data are set. The caller must add the NOT NULL base queue columns before
    // inserting.
    ContentValues item = new ContentValues();
    item.put(COLUMN_TYPE, type);
    item.put(COLUMN_DATA, data.toString());
    return item;
  }

  @Override
  public String toString()
  {
    return "[" + super.toString()
        + ",Type=" + Type
        + ",Data=" + Data.toString()
        + "]";
  }
}
