/*
 * Defines the booking table and a row object that moves between cursor rows, ContentValues, a
 * Parcel and a compact JSON message. The table is unique on driver hex key plus create date with
 * ON CONFLICT REPLACE, so inserting a second booking with the same driver and create date deletes
 * the old row and stores the new one. writeToParcel and the Parcel constructor must keep the same
 * field order, because a Parcel is read back in the order it was written. postSynch in the worker
 * later sets checked to 1 for bookings inside a confirmed day.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import org.json.JSONException;

public class BookingTable extends BookingBase implements Parcelable
{
    // Action-Ids for the booking table
    public static final int ACTION_NONE = 0;
    public static final int ACTION_DRIVE = 1;
    public static final int ACTION_DRIVE_BREAK = 2;
    public static final int ACTION_BREAK = 3;
    public static final int ACTION_DIVERSE = 4;
    public static final int ACTION_STANDBY = 5;
    public static final int ACTION_CLOSE_DRIVE = -2;
    public static final int ACTION_DRIVE_FINISH = 7;

    // Table-Name 
    public static final String TABLE = "drivingtime_booking";

    // Table columns
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_PORTAL_ID = "portal_id";
    public static final String COLUMN_DRIVER_HEXKEY = "driver_hexkey";
    public static final String COLUMN_CAR_IDENT = "car_ident";
    public static final String COLUMN_ODOMETER = "odometer";
    public static final String COLUMN_REMARKS = "remarks";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_ENTRY_DATE = "entry_date";
    public static final String COLUMN_CREATE_DATE = "create_date";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_CHECKED = "checked";

    // Database SQL statements
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " ("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_PORTAL_ID + " integer, "
            + COLUMN_DRIVER_HEXKEY + " text not null, "
            + COLUMN_CAR_IDENT + " text not null, "
            + COLUMN_ENTRY_DATE + " integer not null, "
            + COLUMN_CREATE_DATE + " integer not null, "
            + COLUMN_ODOMETER + " integer, "
            + COLUMN_ACTION_ID + " integer, "
            + COLUMN_REMARKS + " String, "
            + COLUMN_DELETED + " integer, "
            + COLUMN_CHECKED + " integer, "
            + " UNIQUE( " + COLUMN_DRIVER_HEXKEY + " , " + COLUMN_CREATE_DATE + " ) ON CONFLICT REPLACE "
            + ");";

    // Default properties
    public int id;
    public int portalId;
    public String driverHexKey;
    public String carIdent;
    public long odometer;
    public String remarks;
    /**
     * Has no table column; it only travels through the Parcel and the JSON message as "s".
     */
    public long sign;
    public long entryDate;
    public long createDate;
    /**
     * Set to 1 by the worker's postSynch once the booking's day has a processed protocol check.
     */
    public int checked;
    /**
     * Listing queries in DatabaseHelper return only rows where this is 0.
     */
    public int deleted;
    public int action;

    /**
     * checked is not assigned here and keeps the field default 0.
     */
    public BookingTable()
    {
        id = 0;
        portalId = 0;
        driverHexKey = "";
        carIdent = "";
        odometer = 0;
        remarks = "";
        sign = 0;
        entryDate = 0L;
        createDate = 0L;
        deleted = 0;
        action = 0;
    }

    /**
     * id, portalId, createDate, checked and deleted keep their field default 0 until the caller
     * sets them; sign is set to 0 explicitly.
     */
    public BookingTable(String driverHexKey, String carIdent, int action, String remarks, long entryDate, long odometer)
    {
        this.driverHexKey = driverHexKey;
        this.carIdent = carIdent;
        this.odometer = odometer;
        this.remarks = remarks;
        this.sign = 0;
        this.entryDate = entryDate;
        this.action = action;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, portalId, key, car,
     * odometer, remarks, sign, action, entryDate, createDate, checked, deleted. A change on either
     * side must be mirrored on the other.
     */
    public BookingTable(Parcel in)
    {
        id = in.readInt();
        portalId = in.readInt();
        driverHexKey = in.readString();
        carIdent = in.readString();
        odometer = in.readLong();
        remarks = in.readString();
        sign = in.readLong();
        action = in.readInt();
        entryDate = in.readLong();
        createDate = in.readLong();
        checked = in.readInt();
        deleted = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeInt(portalId);
        dest.writeString(driverHexKey);
        dest.writeString(carIdent);
        dest.writeLong(odometer);
        dest.writeString(remarks);
        dest.writeLong(sign);
        dest.writeInt(action);
        dest.writeLong(entryDate);
        dest.writeLong(createDate);
        dest.writeInt(checked);
        dest.writeInt(deleted);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild BookingTable objects and arrays from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public BookingTable createFromParcel(Parcel in)
        {
            return new BookingTable(in);
        }

        @Override
        public BookingTable[] newArray(int size)
        {
            return new BookingTable[size];
        }
    };

    public static String getColumn(String table, String column)
    {
        return table + "." + column;
    }

    /**
     * Reads ten columns. sign and deleted are not read and keep the default constructor's 0, so a
     * booking loaded here and saved again through prepareItem writes deleted = 0.
     */
    public static BookingTable getItem(Cursor c)
    {
        BookingTable object = new BookingTable();
        object.portalId = c.getInt(c.getColumnIndexOrThrow(BookingTable.COLUMN_PORTAL_ID));
        object.id = c.getInt(c.getColumnIndexOrThrow(BookingTable.COLUMN_ID));
        object.driverHexKey = c.getString(c.getColumnIndexOrThrow(BookingTable.COLUMN_DRIVER_HEXKEY));
        object.carIdent = c.getString(c.getColumnIndexOrThrow(BookingTable.COLUMN_CAR_IDENT));
        object.odometer = c.getLong(c.getColumnIndexOrThrow(BookingTable.COLUMN_ODOMETER));
        object.remarks = c.getString(c.getColumnIndexOrThrow(BookingTable.COLUMN_REMARKS));
        object.action = c.getInt(c.getColumnIndexOrThrow(BookingTable.COLUMN_ACTION_ID));
        object.entryDate = c.getLong(c.getColumnIndexOrThrow(BookingTable.COLUMN_ENTRY_DATE));
        object.createDate = c.getLong(c.getColumnIndexOrThrow(BookingTable.COLUMN_CREATE_DATE));
        object.checked = c.getInt(c.getColumnIndexOrThrow(BookingTable.COLUMN_CHECKED));
        return object;
    }

    /**
     * id and sign are left out; _id comes from SQLite on insert, and sign has no column.
     */
    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();

        values.put(BookingTable.COLUMN_PORTAL_ID, portalId);
        values.put(BookingTable.COLUMN_DRIVER_HEXKEY, driverHexKey);
        values.put(BookingTable.COLUMN_CAR_IDENT, carIdent);
        values.put(BookingTable.COLUMN_ODOMETER, odometer);
        values.put(BookingTable.COLUMN_ACTION_ID, action);
        values.put(BookingTable.COLUMN_REMARKS, remarks);
        values.put(BookingTable.COLUMN_CHECKED, checked);
        values.put(BookingTable.COLUMN_ENTRY_DATE, entryDate);
        values.put(BookingTable.COLUMN_CREATE_DATE, createDate);
        values.put(BookingTable.COLUMN_DELETED, deleted);

        return values;
    }

    /**
     * Builds a nested object with single-letter keys, for example
     * {"data":{"p":12,"k":"…","a":1,…}}. A JSONException from any put propagates to the caller.
     */
    public String prepareMessage() throws JSONException
    {
        CompressibleJSONObject oEntry = new CompressibleJSONObject();
        oEntry.put("p", portalId); // portal-id
        oEntry.put("k", driverHexKey); // driver
        oEntry.put("c", carIdent); // car-ident;
        oEntry.put("a", action); // action
        oEntry.put("r", remarks); // remarks
        oEntry.put("o", odometer); // odometer
        oEntry.put("d", createDate); // create date
        oEntry.put("e", entryDate); // entry date
        oEntry.put("s", sign); // signature

        CompressibleJSONObject oRoot = new CompressibleJSONObject();
        oRoot.put("data", oEntry);

        return oRoot.toString();
    }
}
