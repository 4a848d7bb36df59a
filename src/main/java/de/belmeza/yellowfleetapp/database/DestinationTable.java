/*
 * Maps one destination record to and from a row of the destination table. Its own columns hold the
 * reference, sort order, number, description, coordinates, trailers and a trailer check state.
 * getItem reads these columns, then hands the item and the same cursor to OrderTable.getItem.
 * prepareItem starts from the values super.prepareItem returns and adds its own columns to them.
 * TRAILER_CHECK_STATE stores the trailer check as a small integer code and maps it back.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import org.json.JSONException;

@Deprecated
public class DestinationTable extends OrderTable {

    /**
     * Besides the destination columns read here, the schema lists createdby, status, workflow and
     * other columns that this class does not read or write itself.
     */
    public static final String DATABASE_CREATE  = "create table if not exists destination ("
                                                + "_id integer primary key autoincrement, "
                                                + "createdby integer not null, "
                                                + "createdon integer not null, "
                                                + "receivedon integer not null, "
                                                + "updatetime integer not null, "
                                                + "status integer not null, "
                                                + "statustext text not null, "
                                                + "   read integer not null, "
                                                + "portalid integer not null, "
                                                + "reference integer not null, "
                                                + "sortorder integer not null, "
                                                + "number text not null, "
                                                + "description text not null, "
                                                + "lat real not null, "
                                                + "lon real not null, "
                                                + "trailers text, "
                                                + "trailercheckresult integer not null, "
                                                + "files text not null, "
                                                + "dialog text not null, "
                                                + "inventory text not null, "
                                                + " workflow integer not null, "
                                                + "workflowstep integer, "
                                                + "workflowlaststep integer );";
    public static final String TABLE                    = "destination";
    public static final String COLUMN_REFERENCE         = "reference";
    public static final String COLUMN_SORT_ORDER        = "sortorder";
    public static final String COLUMN_NUMBER            = "number";
    public static final String COLUMN_DESCRIPTION       = "description";
    public static final String COLUMN_LAT               = "lat";
    public static final String COLUMN_LON               = "lon";

    public static final String COLUMN_TRAILERS          = "trailers";
    public static final String COLUMN_TRAILER_CHECK_RESULT = "trailercheckresult";

    /**
     * These defaults are what a newly built destination carries until getItem or the caller
     * overwrites them.
     */
    public long                       Reference         = 0;
    public float                      SortOrder         = 1;
    public String                     Number            = "";
    public String                     Description       = "";
    public double                     Lat               = 0;
    public double                     Lon               = 0;
    public String                     Trailers          = "";
    public TRAILER_CHECK_STATE        TrailerCheckState = TRAILER_CHECK_STATE.IDLE;

    public DestinationTable() {
    }

    /**
     * Creates new DestinationTable item and fills it with data obtained from cursor.
     *
     * @param cur
     *            cursor to obtain data
     * @return new destination table item
     * @throws JSONException
     */
    public static DestinationTable getItem(@NonNull Cursor cur) throws JSONException {

        DestinationTable item = new DestinationTable();

        item.Reference = cur.getLong(cur.getColumnIndexOrThrow(COLUMN_REFERENCE));
        item.SortOrder = cur.getFloat(cur.getColumnIndexOrThrow(COLUMN_SORT_ORDER));
        item.Number = cur.getString(cur.getColumnIndexOrThrow(COLUMN_NUMBER));
        item.Description = cur.getString(cur.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
        item.Lat = cur.getDouble(cur.getColumnIndexOrThrow(COLUMN_LAT));
        item.Lon = cur.getDouble(cur.getColumnIndexOrThrow(COLUMN_LON));

        // A null trailers column becomes "", so Trailers is never null after loading.
        final String trailers = cur.getString(cur.getColumnIndexOrThrow(COLUMN_TRAILERS));
        item.Trailers = trailers == null ? "" : trailers;

        // getColumnIndex returns -1 for a missing column, which maps to 0, that is IDLE, so
        // cursors without this column still load. A stored value outside 0–3 makes get throw.
        int colTrailerCheckResult = cur.getColumnIndex(COLUMN_TRAILER_CHECK_RESULT);
        item.TrailerCheckState = TRAILER_CHECK_STATE.get(colTrailerCheckResult < 0 ? 0 : cur.getInt(colTrailerCheckResult));

        // Inherited fields are filled last, from the same cursor row.
        OrderTable.getItem(item, cur);

        return item;
    }

    @Override
    public ContentValues prepareItem() throws JSONException {

        Number = Number != null ? Number.trim() : "";
        Description = Description != null ? Description.trim() : "";

        ContentValues values = super.prepareItem();

        values.put(COLUMN_REFERENCE, Reference);
        values.put(COLUMN_SORT_ORDER, SortOrder);
        values.put(COLUMN_NUMBER, Number);
        values.put(COLUMN_DESCRIPTION, Description);
        values.put(COLUMN_LAT, Lat);
        values.put(COLUMN_LON, Lon);
        values.put(COLUMN_TRAILERS, Trailers != null ? Trailers : "");
        // Stores the enum's own code, not its ordinal; TRAILER_CHECK_STATE.get turns it back.
        values.put(COLUMN_TRAILER_CHECK_RESULT, TrailerCheckState.item);

        return values;
    }

    /**
     * @return a string value which can be used for logging.
     */
    @Override
    @NonNull
    public String toString() {
        return super.toString("Reference=" + Reference
                + ",, SortOrder=" + SortOrder
                + ", Number=" + Number 
                + ", Description=" + Description
                + ", Lat=" + Lat 
                + ", Lon=" + Lon 
                + ", Trailers" + Trailers
                + ", Trailer check result " + TrailerCheckState);
    }

    /**
     * Codes must stay distinct, since get returns the first constant whose code matches.
     */
    public enum TRAILER_CHECK_STATE {
        IDLE(0),
        RUNNING(1),
        GOOD(2),
        BAD(3);

        public final int item;

        TRAILER_CHECK_STATE(final int val) {
            item = val;
        }

        /**
         * Linear search over the constants; a value without one, such as 4, throws
         * IllegalArgumentException instead of returning null.
         */
        public static TRAILER_CHECK_STATE get(final int val) {
            for (TRAILER_CHECK_STATE v : values())
                if (v.item == val)
                    return v;
            throw new IllegalArgumentException("there is not such a state in enum - CONDITION_TYPE");
        }
    }
}
