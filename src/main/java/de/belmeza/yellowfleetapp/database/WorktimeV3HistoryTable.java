/*
 * Models one entry in the local history of started worktimes, each linking an activity and an
 * optional cost centre to a person. A caller builds an entry with the six-argument constructor.
 * prepareItem turns it into ContentValues, stamping the current time, a GPS string and the
 * in-progress state, and getItem later reads rows back. Entries also travel between Android
 * components as Parcels, and two entries count as equal when their insert times match.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.yellowfleetapp.core.gps.GpsPoint;

import org.json.JSONException;

public class WorktimeV3HistoryTable implements Parcelable
{
    public static final String TABLE = "worktimeV3History";

    /**
     * getItem resolves every column by these names and throws if one is missing from the cursor;
     * the cost centre columns are the only nullable ones in the create statement.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACTIVITY_NAME = "activityName";
    public static final String COLUMN_ACTIVITY_ID = "activityId";
    public static final String COLUMN_COSTCENTER_NAME = "costcenterName";
    public static final String COLUMN_COSTCENTER_ID = "costcenterId";
    public static final String COLUMN_PERSON_KEY = "personKey";
    public static final String COLUMN_PERSON_NAME = "personName";
    public static final String COLUMN_INSERT_TIME = "insertTime";
    public static final String COLUMN_UPDATE_TIME = "updateTime";
    public static final String COLUMN_GPS= "gps";
    public static final String COLUMN_STATE = "state";

    // Database creation SQL statement
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE +
            " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_ACTIVITY_NAME + " text not null, " +
            COLUMN_ACTIVITY_ID + " text not null, " +
            COLUMN_COSTCENTER_NAME + " text, " +
            COLUMN_COSTCENTER_ID + " text, " +
            COLUMN_PERSON_KEY + " text not null, " +
            COLUMN_PERSON_NAME + " text not null, " +
            COLUMN_INSERT_TIME + " integer not null, " +
            COLUMN_UPDATE_TIME + " integer not null, " +
            COLUMN_GPS + " text not null, " +
            COLUMN_STATE + " integer not null " +
            ");";

    /**
     * prepareItem always writes STATE_IN_PROGRESS, so moving an entry to STATE_SUCCESSFUL has to
     * be done by a later update of the state column.
     */
    public static final short STATE_IN_PROGRESS = 10; // die Zeiterfassung wurde begonnen und läuft noch
    public static final short STATE_SUCCESSFUL = 20; // die Zeiterfassung ist resolved

    // Attribute
    public long id;
    /**
     * activityName, activityId, personKey and personName map to not-null columns and prepareItem
     * passes them unchanged, so a null in any of them makes the insert fail.
     */
    public String activityName;
    public String activityId;
    /**
     * The cost centre fields may be null in memory, but prepareItem stores null as an empty
     * string, so rows created through it read back "" rather than null.
     */
    public String costcenterName;
    public String costcenterId;
    public String personKey;
    public String personName;
    /**
     * Milliseconds since the epoch, as returned by System.currentTimeMillis in prepareItem.
     */
    public long insertTime;
    public long updateTime;
    /**
     * Holds the text produced by GpsPoint.toGpsString when the row was prepared.
     */
    public String gps;
    public int state;

    public WorktimeV3HistoryTable() {}

    /**
     * Leaves id, the timestamps, gps and state at their defaults. prepareItem supplies those
     * columns itself, and id comes from the autoincrement key.
     */
    public WorktimeV3HistoryTable(String activityName, String activityId, String costcenterName, String costcenterId, String personKey, String personName) {
        this.activityName = activityName;
        this.activityId = activityId;
        this.costcenterName = costcenterName;
        this.costcenterId = costcenterId;
        this.personKey = personKey;
        this.personName = personName;
    }

    protected WorktimeV3HistoryTable(Parcel in) {
        // The field order must mirror writeToParcel exactly; any change on one side shifts every
        // later field on the other.
        id = in.readLong();
        activityName = in.readString();
        activityId = in.readString();
        costcenterName = in.readString();
        costcenterId = in.readString();
        personKey = in.readString();
        personName = in.readString();
        insertTime = in.readLong();
        updateTime = in.readLong();
        gps = in.readString();
        state = in.readInt();
    }

    public static final Creator<WorktimeV3HistoryTable> CREATOR = new Creator<WorktimeV3HistoryTable>() {
        @Override
        public WorktimeV3HistoryTable createFromParcel(Parcel in) {
            return new WorktimeV3HistoryTable( in );
        }

        @Override
        public WorktimeV3HistoryTable[] newArray(int size) {
            return new WorktimeV3HistoryTable[size];
        }
    };

    public ContentValues prepareItem() throws JSONException {
        // id is not put, so SQLite assigns the autoincrement key. The object's own insertTime,
        // updateTime, gps and state fields are ignored here.
        ContentValues item = new ContentValues();
        item.put(COLUMN_ACTIVITY_NAME,activityName);
        item.put(COLUMN_ACTIVITY_ID,activityId);
        item.put(COLUMN_COSTCENTER_NAME,costcenterName!=null ? costcenterName : "");
        item.put(COLUMN_COSTCENTER_ID,costcenterId!= null ? costcenterId : "");
        item.put(COLUMN_PERSON_KEY,personKey);
        item.put(COLUMN_PERSON_NAME,personName);
        // The two timestamps come from separate calls, so they can differ if the clock ticks
        // between them.
        item.put(COLUMN_INSERT_TIME,System.currentTimeMillis());
        item.put(COLUMN_UPDATE_TIME,System.currentTimeMillis());
        // A new GpsPoint is created here instead of using this.gps, so the stored value is
        // whatever that fresh point renders.
        item.put(COLUMN_GPS,new GpsPoint().toGpsString());
        item.put(COLUMN_STATE, STATE_IN_PROGRESS);
        return item;
    }

    // liefert einen Feld
    public static WorktimeV3HistoryTable getItem(Cursor c)
    {
        WorktimeV3HistoryTable item = new WorktimeV3HistoryTable();
        // Needs a cursor positioned on a row that has all eleven columns.
        item.id= c.getLong(c.getColumnIndexOrThrow(COLUMN_ID));
        item.activityName= c.getString(c.getColumnIndexOrThrow(COLUMN_ACTIVITY_NAME));
        item.activityId= c.getString(c.getColumnIndexOrThrow(COLUMN_ACTIVITY_ID));
        item.costcenterName= c.getString(c.getColumnIndexOrThrow(COLUMN_COSTCENTER_NAME));
        item.costcenterId= c.getString(c.getColumnIndexOrThrow(COLUMN_COSTCENTER_ID));
        item.personKey= c.getString(c.getColumnIndexOrThrow(COLUMN_PERSON_KEY));
        item.personName= c.getString(c.getColumnIndexOrThrow(COLUMN_PERSON_NAME));
        item.insertTime= c.getLong(c.getColumnIndexOrThrow(COLUMN_INSERT_TIME));
        item.updateTime= c.getLong(c.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        item.gps= c.getString(c.getColumnIndexOrThrow(COLUMN_GPS));
        item.state= c.getInt(c.getColumnIndexOrThrow(COLUMN_STATE));
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(activityName);
        dest.writeString(activityId);
        dest.writeString(costcenterName);
        dest.writeString(costcenterId);
        dest.writeString(personKey);
        dest.writeString(personName);
        dest.writeLong(insertTime);
        dest.writeLong(updateTime);
        dest.writeString(gps);
        dest.writeInt(state);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if(obj instanceof WorktimeV3HistoryTable) {
            // Equality rests on insertTime alone. Two entries stamped 1000 are equal even for
            // different persons, and entries built by a constructor but never read back all have
            // insertTime 0 and compare equal.
            return this.insertTime == ((WorktimeV3HistoryTable)obj).insertTime;
        } else {
            return false;
        }
    }
}
