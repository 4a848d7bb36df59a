/*
 * Describes the local worktime list table and converts its rows between a Cursor, ContentValues
 * and a Parcel. Rows keep an id chosen by the caller instead of an autoincrement key. The same
 * four fields pass through every conversion, so the column constants, the create statement, the
 * parcel order and prepareItem must stay in step.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

// Definition der Tabelle für Zeiterfassungs
public class WorktimeTable implements Parcelable
{
  public static final String TABLE = "worktime";

  public static final String COLUMN_ID         = "_id";
  public static final String COLUMN_KEY        = "key";
  public static final String COLUMN_TYPE       = "type";
  public static final String COLUMN_TITLE      = "title";

  /**
   * The only type value defined here; otherwise Type is an unconstrained short.
   */
  public static final short  TYPE_PROJECTTIME  = 1;

  // Database creation SQL statement
  public static final String DATABASE_CREATE = "create table if not exists " + TABLE +
                                               " (" +
                                               COLUMN_ID         + " integer primary key, " +
                                               COLUMN_KEY        + " text not null, " +
                                               COLUMN_TYPE       + " integer not null, " +
                                               COLUMN_TITLE      + " text not null " +
                                               ");";

  // die Attribute
  public int Id;
  public String Key;
  public short Type;
  public String Title;

  //region PARCELABLE
  protected WorktimeTable(Parcel in)
  {
    // Fields are read in exactly the order writeToParcel writes them; changing one order without
    // the other shifts every later field.
    Id= in.readInt();
    Key= in.readString();
    // Type travels as an int because Parcel has no short writer; the cast back is exact since the
    // written value came from a short.
    Type= (short) in.readInt();
    Title= in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(Id);
    dest.writeString(Key);
    dest.writeInt(Type);
    dest.writeString(Title);
  }

  @Override
  public int describeContents() { return 0; }

  public static final Creator<WorktimeTable> CREATOR = new Creator<WorktimeTable>()
  {
    @Override public WorktimeTable createFromParcel(Parcel in) { return new WorktimeTable( in ); }
    @Override public WorktimeTable[] newArray(int size) { return new WorktimeTable[size]; }
  };
  //endregion

  public WorktimeTable() {}

  // liefert einen Listeneintrag
  public static WorktimeTable getItem(int id,
                                      String key,
                                      short type,
                                      String title)
  {
    // Builds an entry straight from values without touching the database.
    WorktimeTable item = new WorktimeTable();
    item.Id= id;
    item.Key= key;
    item.Type= type;
    item.Title= title;
    return item;
  }

  // liefert einen Listeneintrag
  public static WorktimeTable getItem(Cursor c)
  {
    WorktimeTable item= new WorktimeTable();
    // Needs a cursor positioned on a row that contains all four columns; a missing column makes
    // getColumnIndexOrThrow throw.
    item.Id= c.getInt(c.getColumnIndexOrThrow(COLUMN_ID));
    item.Key= c.getString(c.getColumnIndexOrThrow(COLUMN_KEY));
    item.Type= c.getShort(c.getColumnIndexOrThrow(COLUMN_TYPE));
    item.Title= c.getString(c.getColumnIndexOrThrow(COLUMN_TITLE));
    return item;
  }

  public ContentValues prepareItem()
  {
    ContentValues item= new ContentValues();
    // Id is included, so an insert stores the caller's id as the primary key, and inserting the
    // same Id twice conflicts with the existing row.
    item.put(COLUMN_ID,Id);
    item.put(COLUMN_KEY,Key);
    item.put(COLUMN_TYPE,Type);
    item.put(COLUMN_TITLE,Title);
    return item;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[").append("Id=").append(Id);
    sb.append(",Key=").append(Key);
    sb.append(",Type=").append(Type);
    sb.append(",Title=").append(Title);
    return sb.append("]").toString();
  }
}
