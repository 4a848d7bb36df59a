/*
 * Records files known by a hash reference in the filehash table, with their name, path, size, MIME
 * type and a lifecycle state. New rows are built as ContentValues from either a notification
 * attachment or a JSON object, and both start in state INSERTED with zero request and receive
 * times. Rows come back as immutable FileHashTable objects through getItem. They can also be
 * passed between Android components as a Parcelable, with the state carried as its integer
 * database code. HashStatus maps between those codes and the enum and sends unknown codes to
 * DELETED_REMOTE.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.belmeza.cross.libtours.interfaces.INotification;

import org.json.JSONObject;

public class FileHashTable implements Parcelable
{
    public static final String TABLE = "'filehash'";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_REQUESTED = "requested";
    public static final String COLUMN_RECEIVED = "received";
    public static final String COLUMN_FILE_SIZE = "filesize";
    public static final String COLUMN_MIME = "mime";
    public static final String COLUMN_STATE = "state";

    /**
     * hash is unique, so a second insert with the same reference conflicts with the existing row;
     * path, filesize and mime may be null.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE +
        " (" + COLUMN_ID + " integer primary key autoincrement, " +
        COLUMN_HASH + " text not null unique, " +
        COLUMN_PATH + " text, " +
        COLUMN_NAME + " text not null, " +
        COLUMN_REQUESTED + " integer not null, " +
        COLUMN_RECEIVED + " integer not null, " +
        COLUMN_FILE_SIZE + " integer, " +
        COLUMN_MIME + " text, " +
        COLUMN_STATE + " integer not null" +
        " );";

    /**
     * Every field is final, so a changed row means reading a new object from the cursor rather
     * than editing this one.
     */
    public final int Id;
    public final String Hash;
    public final String Path;
    public final String Name;
    public final long RequestTime;
    public final long ReceivedTime;
    public final long FileSize;
    public final String Mime;
    public final HashStatus State;

    /**
     * Private, so rows from the database are read only through getItem; the cursor must already be
     * positioned on a row.
     */
    private FileHashTable(Cursor cursor)
    {
        this.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        this.Hash = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HASH));
        this.Path = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PATH));
        this.Name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
        this.RequestTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_REQUESTED));
        this.ReceivedTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_RECEIVED));
        this.FileSize = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FILE_SIZE));
        this.Mime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MIME));
        // A state code that HashStatus does not define becomes DELETED_REMOTE instead of raising
        // an error.
        this.State = HashStatus.fromDb(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATE)));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with Name before Path;
     * changing one order without the other would swap or misalign fields.
     */
    protected FileHashTable(Parcel in)
    {
        Id = in.readInt();
        Hash = in.readString();
        Name = in.readString();
        Path = in.readString();
        RequestTime = in.readLong();
        ReceivedTime = in.readLong();
        FileSize = in.readLong();
        Mime = in.readString();
        State = HashStatus.fromDb(in.readInt());
    }

    /** Copy constructor */
    public FileHashTable(@NonNull FileHashTable source)
    {
        this.Id = source.Id;
        this.Hash = source.Hash;
        this.Name = source.Name;
        this.Path = source.Path;
        this.RequestTime = source.RequestTime;
        this.ReceivedTime = source.ReceivedTime;
        this.FileSize = source.FileSize;
        this.Mime = source.Mime;
        this.State = source.State;
    }

    /**
     * The hash comes from getRef. Path starts empty, both times start at 0 and the state is
     * INSERTED.
     */
    public static ContentValues prepareItem(@NonNull INotification.Attachment item) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_HASH, item.getRef());
        values.put(COLUMN_PATH, "");
        values.put(COLUMN_NAME, item.getName());
        values.put(COLUMN_FILE_SIZE, item.getSize());
        values.put(COLUMN_MIME, item.getType());
        values.put(COLUMN_STATE, HashStatus.INSERTED.asDb());
        values.put(COLUMN_REQUESTED, 0);
        values.put(COLUMN_RECEIVED, 0);

        return values;
    }

    /**
     * ref, name and size are required, because getString and getInt throw JSONException when they
     * are missing, while optString turns an absent path into an empty string. size is read as an
     * int, and mime is always written as an empty string.
     */
    public static ContentValues prepareItem(@NonNull JSONObject item) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_HASH, item.getString("ref"));
        values.put(COLUMN_PATH, item.optString("path"));
        values.put(COLUMN_NAME, item.getString("name"));
        values.put(COLUMN_FILE_SIZE, item.getInt("size"));
        values.put(COLUMN_MIME, "");
        values.put(COLUMN_STATE, HashStatus.INSERTED.asDb());
        values.put(COLUMN_REQUESTED, 0);
        values.put(COLUMN_RECEIVED, 0);

        return values;
    }

    public static FileHashTable getItem(Cursor cursor)
    {
        return new FileHashTable(cursor);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags)
    {
        dest.writeInt(Id);
        dest.writeString(Hash);
        dest.writeString(Name);
        dest.writeString(Path);
        dest.writeLong(RequestTime);
        dest.writeLong(ReceivedTime);
        dest.writeLong(FileSize);
        dest.writeString(Mime);
        // State is written as its database code, so createFromParcel restores it through
        // HashStatus.fromDb.
        dest.writeInt(State.asDb());
    }

    public static final Creator<FileHashTable> CREATOR = new Creator<FileHashTable>()
    {
        @Override
        public FileHashTable createFromParcel(Parcel in)
        {
            return new FileHashTable(in);
        }

        @Override
        public FileHashTable[] newArray(int size)
        {
            return new FileHashTable[size];
        }
    };

    /**
     * Equality uses only Hash and State. The same hash in two different states is unequal, while
     * differences in Id, Path, times or size are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof FileHashTable)) return false;

        FileHashTable that = (FileHashTable)o;
        return this.Hash.equals(that.Hash) && this.State == that.State;
    }

    /**
     * Each constant pairs the integer stored in the state column with a sort weight. INSERTED and
     * REQUESTED share weight 1, PERSIST has 0, DELETED_REMOTE 99 and ERROR 100.
     */
    public enum HashStatus
    {
        ERROR(-1, 100),
        INSERTED(10, 1),
        REQUESTED(20, 1),
        PERSIST(30, 0),
        DELETED_REMOTE(50, 99);

        private final int mState;
        private final int mSort;

        HashStatus(int state, int sort)
        {
            mState = state;
            mSort = sort;
        }

        public int asDb() {
            return mState;
        }

        public int sort() {
            return mSort;
        }

        /**
         * Searches the constants one by one. For example, fromDb(20) gives REQUESTED, while an
         * unlisted code such as 40 falls through to DELETED_REMOTE.
         */
        public static HashStatus fromDb(int state) {
            HashStatus defaultStatus = DELETED_REMOTE;
            for (HashStatus status : HashStatus.values()) {
                if (status.mState == state) {
                    return status;
                }
            }
            return defaultStatus;
        }
    }
}
