/*
 * Maps one row of the deprecated worktime upload queue between SQLite and a Java object. The table
 * holds the shared queue columns that BaseQueueTable reads, plus six worktime columns. getItem
 * fills both parts from a Cursor positioned on a row. prepareItem builds ContentValues for the
 * worktime part only.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;

// Ein Eintrag in der Warteschlang für Zeiterfassung
@Deprecated
class WorktimeQueueTable extends BaseQueueTable
{
  /**
   * The create statement below uses "if not exists", so running it against an existing table
   * leaves that table and its rows unchanged.
   */
  public static final String  TABLE           = "worktimequeue";

  /**
   * These names must match the create statement, because getItem looks up each one with
   * getColumnIndexOrThrow and a mismatch throws IllegalArgumentException.
   */
  public  static final String COLUMN_WOKRTIMEID = "worktimeid";
  public  static final String COLUMN_KEY        = "key";
  public  static final String COLUMN_TYPE       = "type";
  public  static final String COLUMN_TITLE      = "title";
  public  static final String COLUMN_INFORMATION= "information";
  public  static final String COLUMN_PERSONKEY  = "personkey";


  // Database creation SQL statement
  public static final String DATABASE_CREATE =
      "create table if not exists " + TABLE +
          " (" +
          "_id integer primary key autoincrement, " +
          "yfcounter integer not null, " +
          "imei text not null, " +
          "inserttime integer not null, " +
          "updatetime integer not null, " +
          "status integer not null, " +
          "statustext text not null, " +
          "gpsqueued integer not null, " +
          "gpsfix integer not null, " +
          "gps text not null, " +
          "uploads integer not null, " +
          "uploaddata String not null, " +
          "trycounter integer not null, " +
          "retrycounter integer not null, " +
          "retrytime integer not null, " +
          "driverkey text not null, " +
          "drivername text not null, " +
          COLUMN_WOKRTIMEID+ " integer not null, " +
          COLUMN_KEY        + " text not null, " +
          COLUMN_TYPE       + " integer not null, " +
          COLUMN_TITLE      + " text not null, " +
          COLUMN_INFORMATION + " text not null, " +
          COLUMN_PERSONKEY + " text not null " +
          ");";

  // Attribute
  public int WorktimeId;
  public String Key;
  /**
   * Stored in an integer column and read back with getShort, so a stored value outside the short
   * range would not come back unchanged.
   */
  public short Type;
  public String Title;
  public String Information;
  public String PersonKey;

  public static WorktimeQueueTable getItem(Cursor c) throws JSONException
  {
    WorktimeQueueTable item = new WorktimeQueueTable();
    // Columns are found by name, so their order in the cursor does not matter, but the cursor must
    // contain all six worktime columns as well as those BaseQueueTable.getItem reads.
    item.WorktimeId = c.getInt(c.getColumnIndexOrThrow(COLUMN_WOKRTIMEID));
    item.Key        = c.getString(c.getColumnIndexOrThrow(COLUMN_KEY));
    item.Type       = c.getShort(c.getColumnIndexOrThrow(COLUMN_TYPE));
    item.Title      = c.getString(c.getColumnIndexOrThrow(COLUMN_TITLE));
    item.Information= c.getString(c.getColumnIndexOrThrow(COLUMN_INFORMATION));
    item.PersonKey  = c.getString(c.getColumnIndexOrThrow(COLUMN_PERSONKEY));

    // The shared queue fields are filled last, on the same object and the same cursor row; the
    // cursor is not moved here.
    BaseQueueTable.getItem(item,c);
    return item;
  }

  public static ContentValues prepareItem(int workTimeId,
                                          String key,
                                          short type,
                                          String title,
                                          String information,
                                          String personkey)
  {
    // Only the six worktime columns are put here. Before an insert the shared queue columns must
    // also be supplied, because each is declared not null with no default and the insert would
    // otherwise fail.
    ContentValues item = new ContentValues();
    item.put(COLUMN_WOKRTIMEID,workTimeId);
    item.put(COLUMN_KEY,key);
    item.put(COLUMN_TYPE,type);
    item.put(COLUMN_TITLE,title);
    item.put(COLUMN_INFORMATION,information);
    item.put(COLUMN_PERSONKEY,personkey);
    return item;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // The base text is nested inside the brackets, for example "[<base
    // text>,WorktimeId=5,Key=...,PersonKey=...]".
    sb.append("[").append(super.toString());
    sb.append(",WorktimeId=").append(WorktimeId);
    sb.append(",Key=").append(Key);
    sb.append(",Type=").append(Type);
    sb.append(",Title=").append(Title);
    sb.append(",Information=").append(Information);
    sb.append(",PersonKey=").append(PersonKey);
    return sb.append("]").toString();
  }
}
