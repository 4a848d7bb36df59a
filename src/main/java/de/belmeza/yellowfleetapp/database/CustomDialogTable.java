/*
 * Holds one configurable form and its fields, and converts it between three formats: an SQLite
 * row, a JSON object and an Android Parcel. A row stores the scalar columns directly and stores
 * the whole field list as one JSON array text in the entries column, which
 * CustomDialogEntry.getItems parses back. A subform field nests a complete CustomDialogTable
 * inside its JSON, so parsing and the copy constructors recurse. Signature, picture and document
 * fields keep a file or directory path in Value, and addValueAsFile gathers several files into one
 * directory with numbered names.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogTable implements Parcelable {

    /**
     * The key is the pair of id and position, so one form id can appear once for each position.
     */
    public static final String DATABASE_CREATE           = "create table if not exists customdialog ("
                                                           + "_id integer not null, "
                                                           + "position integer not null, "
                                                           + "title text not null, "
                                                           + "driverauthentication integer not null, "
                                                           + "entries blob not null, "
                                                           + "PRIMARY KEY ( _id, position ) );";

    public  static final String TABLE                    = "customdialog";
    public  static final String COLUMN_ENTRIES           = "entries";
    public  static final String COLUMN_POSITION          = "position";
    public  static final String COLUMN_ID                = BaseColumns._ID;
    public  static final String COLUMN_TITLE             = "title";
    public  static final String COLUMN_DRIVER_AUTHENTICATION = "driverauthentication";

    private static final String TAG                      = "CustomDialogTable";

    public int                  Id;
    public String               Title;
    public boolean              DriverAuthentication;
    public int                  Position;
    public CustomDialogEntry[]  Entries;
    /**
     * Kept only in memory and in JSON; neither the table row nor the Parcel carries it, so a form
     * read from either starts as NONE.
     */
    private PnfTable.ID_TYPE mIdType = PnfTable.ID_TYPE.NONE;


    /**
     * One field of a form. Value holds the input as text, or a file or directory path for
     * uploadable types. Entries holds a list of strings and Form the nested form of a subform
     * field.
     */
    public static class CustomDialogEntry implements Parcelable {

        public String       Title;
        public FORM_ELEMENT Type;
        public boolean      Mandatory;
        public int          Position;
        /**
         * Only the copy constructor carries this; JSON and Parcel leave it at 0.
         */
        public int          ViewPosition                = 0;
        public int          Min, Max;
        public String       Value;
        public String[]     Entries                     = new String[0];
        public CustomDialogTable  Form;

        /**
         * Enum containing the Types for the different form elements.
         */
        public enum FORM_ELEMENT {
            TYPE_DATE(1),
            TYPE_TIME(2),
            TYPE_INTEGER(3),
            TYPE_DOUBLE(4),
            TYPE_TEXT10(5),
            TYPE_TEXT30(6),
            TYPE_SPINNER(7),
            TYPE_CHECKBOX(8),
            TYPE_SIGNATURE(9),
            TYPE_TEXT500(11),
            TYPE_PICTURE(12),
            TYPE_SUBFORM(13),
            TYPE_DOCUMENT(14);
            private final int mItem;

            FORM_ELEMENT(final int val) {
                mItem = val;
            }

            public int getId() {
                return mItem;
            }

            /**
             * Maps a stored code back to its constant with an explicit switch instead of ordinals,
             * since the codes skip 10; any code outside 1–9 and 11–14 gives null.
             */
            public static FORM_ELEMENT get(final int idx) {
                switch (idx) {
                    case 1:
                        return TYPE_DATE;
                    case 2:
                        return TYPE_TIME;
                    case 3:
                        return TYPE_INTEGER;
                    case 4:
                        return TYPE_DOUBLE;
                    case 5:
                        return TYPE_TEXT10;
                    case 6:
                        return TYPE_TEXT30;
                    case 7:
                        return TYPE_SPINNER;
                    case 8:
                        return TYPE_CHECKBOX;
                    case 9:
                        return TYPE_SIGNATURE;
                    case 11:
                        return TYPE_TEXT500;
                    case 12:
                        return TYPE_PICTURE;
                    case 13:
                        return TYPE_SUBFORM;
                    case 14:
                        return TYPE_DOCUMENT;
                }
                return null;
            }

            public boolean canBeUploaded() {
                return this == TYPE_SIGNATURE || this == TYPE_PICTURE || this == TYPE_DOCUMENT;
            }

            public boolean isImagination() {
                return this == TYPE_SIGNATURE || this == TYPE_PICTURE || this == TYPE_DOCUMENT;
            }

        }

        public CustomDialogEntry() {
        }

        /**
         * Deep copy: a nested Form is copied through CustomDialogTable's copy constructor, which
         * copies its own entries in turn, and Entries gets a new array. With an empty source list
         * the copy keeps its own default empty array.
         */
        public CustomDialogEntry(@NonNull final CustomDialogEntry element) {

            ViewPosition = element.ViewPosition;
            Position     = element.Position;
            Type         = element.Type;
            Mandatory    = element.Mandatory;
            Title        = element.Title;
            Value        = element.Value;
            if ( element.Form != null ) Form = new CustomDialogTable(element.Form);
            Min          = element.Min;
            Max          = element.Max;
            if ( element.Entries.length > 0 ) {
                Entries = new String[element.Entries.length];
                int iIdx = 0;
                for (String entry : element.Entries) Entries[iIdx++] = entry;
            }
        }

        /**
         * Reads in exactly the order writeToParcel writes; Min, Max, Form and ViewPosition are not
         * in the Parcel and stay at their defaults.
         */
        public CustomDialogEntry(Parcel in) {
            Position = in.readInt();
            Type = FORM_ELEMENT.get(in.readInt());
            Mandatory = in.readByte() != 0;
            Title = in.readString();
            Value = in.readString();
            Entries = in.createStringArray();
        }

        /**
         * Optional keys fall back to defaults: no value gives "", no min or max gives 0, and
         * mandatory is true only when present and equal to 1. Type is parsed from the string form
         * of "type", so "type": "7" gives TYPE_SPINNER.
         */
        private static CustomDialogEntry getItem(JSONObject element) throws JSONException {

            CustomDialogEntry item = new CustomDialogEntry();

            item.Position = element.getInt("position");
            item.Type = FORM_ELEMENT.get(Integer.parseInt(element.getString("type")));
            item.Title = element.getString("title");
            item.Value = element.has("value") ? element.getString("value") : "";
            item.Mandatory = element.has("mandatory") && (element.getInt("mandatory") == 1);
            item.Min = element.has("min") ? element.getInt("min") : 0;
            item.Max = element.has("max") ? element.getInt("max") : 0;

            if (element.has("form")) {
                final String jsonForm = element.getString("form");
                // toJsonObject writes "" for a field without a subform, so an empty string here
                // means no nested form and Form stays null.
                if (!jsonForm.isEmpty()) // has means only the tag is in JSON
                    item.Form = CustomDialogTable.getItem(element.getString("form"));
            }

            item.Entries = new String[0];
            if (element.has("entries")) {
                final JSONArray jsonEntries = element.getJSONArray("entries");
                item.Entries = new String[jsonEntries.length()];
                for (int iIdx = 0; iIdx < jsonEntries.length(); iIdx++)
                    item.Entries[iIdx] = jsonEntries.getString(iIdx);
            }

            return item;
        }

        /**
         * Parses JSON array text, such as the entries column, into fields in array order; one
         * malformed element aborts the whole parse with JSONException.
         */
        public static CustomDialogEntry[] getItems(String data) throws JSONException {

            JSONArray elements = new JSONArray(data);
            Collection<CustomDialogEntry> customDialogEntries = new ArrayList<CustomDialogEntry>();

            for (int i = 0; i < elements.length(); i++) {
                customDialogEntries.add(CustomDialogEntry.getItem(elements.getJSONObject(i)));
            }

            return customDialogEntries.toArray(new CustomDialogEntry[0]);
        }

        /**
         * Mirror of getItem: value and mandatory are written only when set, so on reading back a
         * null Value becomes "" and Mandatory stays false. Form is always written, as an object or
         * as "".
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject element = new JSONObject();

            element.put("position", Position);
            element.put("type", Type.getId());
            element.put("title", Title);
            element.put("min", Min);
            element.put("max", Max);
            element.put("form", (Form != null) ? Form.toJsonObject() : "");
            if ((Value != null) && !Value.isEmpty())
                element.put("value", Value);
            if (Mandatory)
                element.put("mandatory", 1);
            if (Entries.length > 0) {
                final JSONArray jsonEntries = new JSONArray();
                for (String entry : Entries)
                    jsonEntries.put(entry);
                element.put("entries", jsonEntries);
            }

            return element;
        }

        @Override
        @NonNull
        public String toString() {
            return "[Position=" + Position + ",Type=" + Type + ",Mandatory=" + Mandatory + ",Title=" + Title + ",Min="
                    + Min + ",Max=" + Max + ",Value=" + Value + ",Entries=" + Entries.length + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order must match the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(Position);
            dest.writeInt(Type.getId());
            dest.writeByte((byte) (Mandatory ? 1 : 0));
            dest.writeString(Title);
            dest.writeString(Value);
            dest.writeStringArray(Entries);
        }

        public static final Creator<CustomDialogEntry> CREATOR = new Creator<CustomDialogEntry>() {
            @Override
            public CustomDialogEntry createFromParcel(Parcel in) {
                return new CustomDialogEntry(in);
            }

            @Override
            public CustomDialogEntry[] newArray(int size) {
                return new CustomDialogEntry[size];
            }
        };

        public String getValue() {
            return Value;
        }

        public void setValue(final String value) {
            Value = value;
        }

        /**
         * If Value is not yet a directory, a new directory named by a random UUID is created
         * beside the incoming file and Value becomes its path. If that creation fails, Value is
         * cleared and nothing is copied. A file already held in Value is copied in first, so it
         * becomes 1.ext and the new file 2.ext.
         */
        public void addValueAsFile(final String filePath) {

            String dirString = getValue();
            String oldValue;

            // Remembers a single earlier file before Value is overwritten below.
            if (valueIsFile())
                oldValue = getValue();
            else
                oldValue = null;

            if (!valueIsDirectory()) {
                // Set briefly so getValueAsFile yields the incoming file, whose parent becomes the
                // new directory's parent.
                setValue(filePath);

                dirString = getValueAsFile().getParent() + "/" + UUID.randomUUID().toString();
                File dir = new File(dirString);
                if (!dir.mkdir()) {
                    Logger.get().e(TAG, "Could not create directory");
                    setValue("");
                    return;
                }
                setValue(dirString);
            }

            if (oldValue != null && !oldValue.isEmpty()) {
                moveValueFile(oldValue, dirString);
            }
            moveValueFile(filePath, dirString);
        }

        /**
         * The target name is the count of regular files already in targetDir plus one, then the
         * source's extension; the greedy pattern strips everything up to the last dot. Copying
         * "/tmp/photo.jpg" into a directory holding 2 files gives "3.jpg". Any failure, such as a
         * missing directory, is swallowed and leaves no copy.
         */
        private void moveValueFile(final String filePath, final String targetDir) {

            File fileFrom = new File(filePath);

            try (Stream<Path> dirStream = Files.list(Paths.get(targetDir))) {
                final long fileCount = dirStream.filter(Files::isRegularFile).count() + 1;
                final File fileTo = new File(targetDir + "/" + fileCount + "." + filePath.replaceFirst("^.*\\.", ""));
                Logger.get().d(TAG, String.format("moving \"%s\" to \"%s\"", fileFrom.getAbsolutePath(), fileTo.getAbsolutePath()));
                StorageUtils.copy(fileFrom, fileTo);
            } catch (Throwable exception) {
                // ignore
            }

        }

        public boolean valueIsFile() {
            final File file = getValueAsFile();
            return file != null && file.isFile();
        }

        public boolean valueIsDirectory() {
            final File file = getValueAsFile();
            return file != null && file.isDirectory();
        }

        /**
         * Null for a null or empty Value, so valueIsFile and valueIsDirectory both report false
         * then.
         */
        public File getValueAsFile() {
            if (Value == null || Value.isEmpty())
                return null;
            return new File(Value);
        }

        /**
         * Uploadable types report a fixed 40 whatever path Value holds; other types report the
         * length of Value.
         */
        public int getValueLength() {
            if (Type.canBeUploaded())
                return 40;
            return getValue().length();
        }

    }

    public CustomDialogTable() {
        Entries = new CustomDialogEntry[0];
    }

    /**
     * Entries are copied through the entry copy constructor; a null source list leaves this copy's
     * Entries null. Unlike the Parcel, this copy keeps mIdType.
     */
    public CustomDialogTable(@NonNull final CustomDialogTable element) {

        Id = element.Id;
        Position = element.Position;
        Title = element.Title;
        DriverAuthentication = element.DriverAuthentication;
        if ( element.Entries != null ) {
            Entries = new CustomDialogEntry[element.Entries.length];
            int iIdx = 0;
            for ( CustomDialogEntry entry : element.Entries ) Entries[iIdx++] = new CustomDialogEntry( entry );
        }
        mIdType = element.mIdType;
    }

    /**
     * Order must match writeToParcel; the id type is not carried and stays NONE.
     */
    protected CustomDialogTable(Parcel in) {
        Id = in.readInt();
        Position = in.readInt();
        Title = in.readString();
        DriverAuthentication = in.readByte() != 0;
        Entries = in.createTypedArray(CustomDialogEntry.CREATOR);
    }

    /**
     * The cursor must hold all five columns or getColumnIndexOrThrow throws; the entries column is
     * parsed as JSON text.
     */
    public static CustomDialogTable getItem(@NonNull Cursor cursor) throws JSONException {

        CustomDialogTable item = new CustomDialogTable();

        item.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        item.DriverAuthentication = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_AUTHENTICATION)) == 1);
        item.Entries = CustomDialogEntry.getItems(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ENTRIES)));
        item.Position = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_POSITION));

        return item;
    }

    public PnfTable.ID_TYPE getIdType() {
        return mIdType;
    }

    /**
     * Only the first value set while the type is still NONE sticks; later calls change nothing.
     */
    public void setIdTypeIfNone(final PnfTable.ID_TYPE idType) {
        if (mIdType == PnfTable.ID_TYPE.NONE)
            mIdType = idType;
    }

    /**
     * Reads the format toJsonObject writes: id, title and entries are required, position defaults
     * to 0, driverAuthentication is true only when 1, and idType is applied only when present.
     */
    public static CustomDialogTable getItem(String data) throws JSONException {

        final JSONObject jsonObject = new JSONObject(data);
        final CustomDialogTable dialog = new CustomDialogTable();

        dialog.Id = jsonObject.getInt("id");
        dialog.Title = jsonObject.getString("title");
        dialog.Position = !jsonObject.has("position") ? 0 : jsonObject.getInt("position");
        dialog.DriverAuthentication = jsonObject.has("driverAuthentication") && (jsonObject.getInt("driverAuthentication") == 1);
        if (jsonObject.has("idType"))
            dialog.mIdType = PnfTable.ID_TYPE.fromDB(jsonObject.getInt("idType"));

        // Passes the array through its text so the same getItems parser used for the database
        // column applies.
        dialog.Entries = CustomDialogEntry.getItems(jsonObject.getJSONArray("entries").toString());

        return dialog;
    }

    public JSONObject toJsonObject() throws JSONException {
        final JSONObject dialog = new JSONObject();

        dialog.put("id", Id);
        dialog.put("position", Position);
        dialog.put("title", Title);
        dialog.put("driverAuthentication", DriverAuthentication ? 1 : 0);
        dialog.put("idType", mIdType.toDB());

        final JSONArray jsonEntries = new JSONArray();
        for (CustomDialogEntry element : Entries)
            jsonEntries.put(element.toJsonObject());

        dialog.put("entries", jsonEntries);
        return dialog;
    }


    /**
     * Builds a customdialog row whose entries column is the JSON array text that getItem(Cursor)
     * parses back; mIdType is not stored.
     */
    public ContentValues prepareItem() throws IOException, JSONException {

        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, Id);
        values.put(COLUMN_POSITION, Position);
        values.put(COLUMN_TITLE, Title);
        values.put(COLUMN_DRIVER_AUTHENTICATION, DriverAuthentication ? 1 : 0);

        JSONArray elements = new JSONArray();
        for (CustomDialogEntry element : Entries) {
            elements.put(element.toJsonObject());
        }
        values.put(COLUMN_ENTRIES, elements.toString());

        return values;
    }

    @Override
    @NonNull
    public String toString() {
        return "[Id=" + Id + ",Position=" + Position + ",Title=" + Title + ",DriverAuthentication="
                + DriverAuthentication + ",Entries=" + Entries.length + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeInt(Position);
        dest.writeString(Title);
        dest.writeByte((byte) (DriverAuthentication ? 1 : 0));
        dest.writeTypedArray(Entries, flags);
    }

    public static final Creator<CustomDialogTable> CREATOR = new Creator<CustomDialogTable>() {
        @Override
        public CustomDialogTable createFromParcel(Parcel in) {
            return new CustomDialogTable(in);
        }

        @Override
        public CustomDialogTable[] newArray(int size) {
            return new CustomDialogTable[size];
        }
    };
}
