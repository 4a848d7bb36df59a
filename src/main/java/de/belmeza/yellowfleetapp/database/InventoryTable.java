/*
 * Maps one row of the inventory SQLite table to an object and back. It provides the schema string,
 * builds an instance from a Cursor, and converts an instance to ContentValues for writing. It also
 * lets instances travel between Android components as a Parcelable. LastPos is stored as JSON
 * object text and Profiles as JSON array text, so the reading and writing paths must use matching
 * formats. DeletedFlag has no column and exists only in the parcel form.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.yellowfleetapp.inventory.Profile;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryTable implements Parcelable {

    public static final String TABLE = "inventory";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UPDATE_TIME = "updatetime";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_NFC_TAG = "nfctag";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_LASTPOS = "lastpos";
    public static final String COLUMN_PROFILES = "profiles";

    /**
     * lastpos is the only nullable column, and getItem turns a null value into an empty JSON
     * object.
     */
    public static final String DATABASE_CREATE =
            "create table if not exists " + TABLE + " (" +
                    COLUMN_ID + " integer primary key, " +
                    COLUMN_UPDATE_TIME + " integer not null, " +
                    COLUMN_TITLE + " text not null, " +
                    COLUMN_UUID + " text not null, " +
                    COLUMN_NFC_TAG + " text not null, " +
                    COLUMN_VERSION + " integer not null, " +
                    COLUMN_TAG + " text not null," +
                    COLUMN_LASTPOS + " text," +
                    COLUMN_PROFILES + " text not null);";

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * requires changing both methods together.
     */
    protected InventoryTable(Parcel in) {
        Id = in.readInt();
        UpdateTime = in.readLong();
        Title = in.readString();
        UUID = in.readString();
        NfcTag = in.readString();
        Version = in.readLong();
        Tag = in.readString();
        try {
            LastPos = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Profiles = in.createTypedArray(Profile.CREATOR);
        DeletedFlag = in.readByte() != 0;
    }

    /**
     * Profiles starts as an empty array, so toString and prepareItem work when getItem skipped
     * profile parsing.
     */
    public InventoryTable() {
        Profiles = new Profile[0];
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeLong(UpdateTime);
        dest.writeString(Title);
        dest.writeString(UUID);
        dest.writeString(NfcTag);
        dest.writeLong(Version);
        dest.writeString(Tag);
        // LastPos goes into the parcel as JSON text and is parsed back in the parcel constructor.
        dest.writeString(LastPos.toString());
        // Each profile is written through Profile's own parceling, and the constructor reads them
        // back with Profile.CREATOR.
        dest.writeTypedArray(Profiles, 0);
        // The boolean is stored as a byte, 1 or 0, and read back as nonzero meaning true.
        dest.writeByte((byte) (DeletedFlag ? 1 : 0));
    }

    public int Id;
    public long UpdateTime;
    public String Title;
    public String UUID;
    public String NfcTag;
    public long Version;
    /**
     * Defaults to an empty string to satisfy the not-null tag column.
     */
    public String Tag = "";
    public JSONObject LastPos;
    public Profile[] Profiles;
    public boolean DeletedFlag;

    /**
     * Looks up each column by name and throws if a column is absent from the cursor's projection.
     */
    public static InventoryTable getItem(Cursor cursor, boolean getProfiles) throws JSONException {
        final InventoryTable item = new InventoryTable();
        item.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.UpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        item.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        item.UUID = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UUID));
        item.NfcTag = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NFC_TAG));
        item.Version = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_VERSION));
        item.Tag = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TAG));
        item.LastPos = lastPosStringToJSON(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LASTPOS)));
        // When getProfiles is false, Profiles stays the empty array from the constructor, which
        // avoids parsing the profiles JSON.
        if(getProfiles)
            item.Profiles = Profile.getItems(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROFILES)), true);
        return item;
    }

    /**
     * COLUMN_ID is not put, so an insert lets SQLite assign the integer primary key.
     */
    public ContentValues prepareItem() throws JSONException {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_UPDATE_TIME, this.UpdateTime);
        values.put(COLUMN_TITLE, this.Title);
        values.put(COLUMN_UUID, this.UUID);
        values.put(COLUMN_NFC_TAG, this.NfcTag);
        values.put(COLUMN_VERSION, this.Version);
        values.put(COLUMN_TAG, this.Tag);
        values.put(COLUMN_LASTPOS, this.LastPos.toString());
        // Serialized with Profile.toJsonArray, which is the counterpart of the Profile.getItems
        // call in getItem.
        values.put(COLUMN_PROFILES, Profile.toJsonArray(this.Profiles).toString());
        return values;
    }

    @Override
    public String toString(){
        // Logs the update time through DateTimeUtils and the number of profiles rather than their
        // contents.
        return "["
                + "Id=" + this.Id
                + ",UpdateTime=" + DateTimeUtils.toLogString(this.UpdateTime)
                + ",Title=" + this.Title
                + ",UUID=" + this.UUID
                + ",NfcTag=" + this.NfcTag
                + ",Version=" + this.Version
                + ",Tag=" + this.Tag
                + ",lastPos=" + this.LastPos.toString()
                + ",Profiles=" + this.Profiles.length
                + "]";
    }

    private static JSONObject lastPosStringToJSON(String lastPosString){
        // A null column value returns this empty object directly.
        JSONObject lastPos = new JSONObject();
        if (lastPosString == null)
            return lastPos;
        try {
            lastPos = new JSONObject(lastPosString);

        } catch (JSONException e) {
            // unparsable position falls back to an empty object
        }
        return lastPos;
    }

    /**
     * Android uses this to rebuild instances from a parcel. It delegates to the protected
     * constructor, which mirrors writeToParcel.
     */
    public static final Parcelable.Creator<InventoryTable> CREATOR = new Parcelable.Creator<InventoryTable>() {
        @Override
        public InventoryTable createFromParcel(Parcel in) {
            return new InventoryTable(in);
        }

        @Override
        public InventoryTable[] newArray(int size) {
            return new InventoryTable[size];
        }
    };
}
