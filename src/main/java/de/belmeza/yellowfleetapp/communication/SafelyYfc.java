/*
 * Keeps YFC payload strings in an SQLite table and moves each one through a life cycle of
 * epoch-millisecond timestamps: inserted, gateway-confirmed, processed and finalized, with 0
 * meaning the step has not happened. insert adds a new row or, when a row with the same middle
 * section of the payload already exists, rewrites that row and raises its delivering count. update
 * stamps one column per Action, fetch returns confirmed, unfinalized rows whose processing never
 * started or started over 24 hours ago, and cleanUp deletes rows finalized more than 14 days ago.
 * Every method gets its database from the DatabaseHelper singleton with the app context, and the
 * table is the only shared state. The intended order is insert, update(GW_ACK_SENT), fetch,
 * update(TAKEN_TO_PROCESSING), update(FINALIZED).
 */
package de.belmeza.yellowfleetapp.communication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class SafelyYfc
/*--------------------------------------------------------------------------------------------*
 | Static class to interact with safely_yfc table
 *--------------------------------------------------------------------------------------------*/
{
    static final String TAG = "TunnelCommunication-SafelyYfc";

    // Database schema
    // ------------------------------------------------------------------
    public  static final String TABLE                = "safely_yfc";
    public  static final String COLUMN_ID            = BaseColumns._ID;
    public  static final String COLUMN_INSERTED      = "inserted";
    public  static final String COLUMN_GW_CONFIRMED  = "confirmed";
    public  static final String COLUMN_PROCESSED     = "processed";
    public  static final String COLUMN_FINALIZED     = "finalized";
    /**
     * Held in a column named "count": how many times the same payload has been passed to insert,
     * starting at 1 for a new row.
     */
    public  static final String COLUMN_DELIVERING    = "count";
    public  static final String COLUMN_PAYLOAD       = "payload";
    /**
     * String.hashCode of the payload without its first 19 and last 4 characters; hashes can
     * collide, so insert uses it only to narrow the query and then compares the substrings
     * themselves.
     */
    public  static final String COLUMN_HASH          = "hash";
    /**
     * The four timestamp columns are not null and start at 0, which fetch and cleanUp test for
     * with "= 0" and "> 0".
     */
    public  static final String DATABASE_CREATE      = "create table if not exists " + TABLE + " (" +
                                                       COLUMN_ID             + " integer primary key autoincrement, " +
                                                       COLUMN_INSERTED       + " integer not null, " +
                                                       COLUMN_GW_CONFIRMED   + " integer not null, " +
                                                       COLUMN_PROCESSED      + " integer not null, " +
                                                       COLUMN_FINALIZED      + " integer not null, " +
                                                       COLUMN_DELIVERING     + " integer not null, " +
                                                       COLUMN_PAYLOAD        + " text not null, " +
                                                       COLUMN_HASH           + " integer not null " +
                                                       ");";

    /*--------------------------------------------------------------------------------------------*
     | Time after which a processed but not finalized YFC is fetched again
     *--------------------------------------------------------------------------------------------*/
    private static final long TRY_AGAIN_IF_NOT_FINALIZED = TimeUnit.HOURS.toMillis(24);

    /**********************************************************************************************/
    /** ===== Action - Used for an update of an entry ===== **/
    /**********************************************************************************************/
    public enum Action
    {
        GW_ACK_SENT,                // Gateway ACK was sent. Stores the time of confirmation.
                                    // Only confirmed entries are returned by fetch.

        TAKEN_TO_PROCESSING,        // Message is taken for processing, thus it is not fetch
                                    // again this collection until TRY_AGAIN_IF_NOT_FINALIZED

        FINALIZED                   // Message is finalized and store as finalized. Fetch does not
                                    // return it again
    }


    /**********************************************************************************************/
    /** ===== Entry ===== **/
    /**********************************************************************************************/
    public static class Entry
    {
        private final long mID;
        private final long mInserted;
        private final long mGwConfirmed;
        private final long mProcessed;
        private final long mFinalized;
        private final int mDeliveringCount;
        private final String mPayload;

        /**
         * Reads the cursor's current row by column name, so column order does not matter;
         * getColumnIndexOrThrow throws if a column is absent, which both queries avoid by
         * selecting all columns.
         */
        private Entry(@NonNull Cursor cursor)
        {
            mID = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
            mInserted = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSERTED));
            mGwConfirmed = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_GW_CONFIRMED));
            mProcessed = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PROCESSED));
            mFinalized = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FINALIZED));
            mDeliveringCount = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DELIVERING));
            mPayload = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PAYLOAD));
        }


        public long id()
        {
            return mID;
        }


        public long inserted()
        {
            return mInserted;
        }


        public long processed()
        {
            return mProcessed;
        }


        public int deliveringCount()
        {
            return mDeliveringCount;
        }


        public String yfc()
        {
            return mPayload;
        }


        @Override
        @NonNull
        public String toString()
        {
            // Timestamps of 0 print as <pending>, and the payload is shortened by Logger.cut to
            // keep log lines short.
            return "ID: " + mID +
                   "; Insert: " + DateTimeUtils.toLogString(mInserted) +
                   "; Confirm: " + (mGwConfirmed == 0 ? "<pending>" : DateTimeUtils.toLogString(mGwConfirmed)) +
                   "; Process: " + (mProcessed == 0 ? "<pending>" : DateTimeUtils.toLogString(mProcessed)) +
                   "; Finalize: " + (mFinalized == 0 ? "<pending>" : DateTimeUtils.toLogString(mFinalized)) +
                   "; YFC: " + Logger.cut(mPayload) +
                   "; Trying: " + mDeliveringCount;
        }
    }


    /**********************************************************************************************/
    /** ===== Insert ===== **/
    /**********************************************************************************************/
    public static long insert(@NonNull String yfc)
    /*--------------------------------------------------------------------------------------------*
     * Stores the given YFC in table safely_yfc and returns the ID in safely_yfc
     *
     * This method does not check the given YFC. It store them.
     *
     * Stores always the time of insert.
     *
     * For all YFC after creation are confirmed 0
     *
     * Throw an exception if the new YFC was not stored.
     *--------------------------------------------------------------------------------------------*/
    {
        // Prepares
        // ----------
        SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();

        // Check if the hash already exists
        // ---------------------------------
        long id = -1;
        // Stays null unless a stored row has the same middle section as yfc; the choice between
        // insert and update depends on it.
        Entry lastSameYfc = null;
        // Throws StringIndexOutOfBoundsException when yfc has fewer than 23 characters; a
        // 30-character string keeps indices 19 to 25, seven characters.
        int hash = yfc.substring(19, yfc.length()-4).hashCode();
        String whereClause = COLUMN_HASH + " = ?";

        // Only rows whose stored hash equals this hash are read, which keeps the full-string
        // comparison below to a few candidates.
        try (Cursor cursor = db.query(TABLE,
                                      null,
                                      whereClause,
                                      new String[] { String.valueOf(hash) },
                                      null,
                                      null,
                                      null))
        {
            if (cursor != null)
                if (cursor.moveToFirst())
                {
                    Entry check;
                    // The same section is computed once here so each candidate is compared against
                    // it without recomputing it.
                    String payload = yfc.substring(19, yfc.length()-4);
                    do
                    {
                        check = new Entry(cursor);
                        // Candidates that share the hash but differ in content are skipped; the
                        // loop stops at the first real match.
                        if (check.yfc().substring(19, check.yfc().length()-4).equals(payload))
                        {
                            lastSameYfc = check;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
        }

        // Fill values
        // ------------
        ContentValues values = new ContentValues();

        // These resets apply on the duplicate path too, so a repeated payload loses its
        // confirmation and must be acknowledged again before fetch returns it.
        values.put(COLUMN_GW_CONFIRMED, 0);
        values.put(COLUMN_PROCESSED, 0);
        values.put(COLUMN_FINALIZED, 0);
        // The full new string is written even for a duplicate, so its first 19 and last 4
        // characters may replace the stored ones.
        values.put(COLUMN_PAYLOAD, yfc);

        if (lastSameYfc == null)
        {
            // Only a new row gets an insert time and hash; a duplicate keeps its original insert
            // time and hash.
            values.put(COLUMN_INSERTED, System.currentTimeMillis());
            values.put(COLUMN_DELIVERING, 1);
            values.put(COLUMN_HASH, hash);
        }
        else
        {
            Logger.get().e(TAG, "YFC with the same hash found: " + lastSameYfc);
            // A row seen three times becomes 4 here.
            values.put(COLUMN_DELIVERING, lastSameYfc.deliveringCount()+1);
        }

        // Store to safely_yfc table
        // --------------------------
        if (lastSameYfc == null)
        {
            // SQLiteDatabase.insert returns -1 on failure, so a negative id is turned into an
            // exception rather than returned.
            if ((id = db.insert(TABLE, null, values)) < 0)
                throw new SQLException("New YFC could not be inserted.");
        }
        else
        {
            // Exactly one row must match the primary key; any other count means the row vanished
            // between query and update, and an exception is thrown.
            if (db.update(TABLE, values, COLUMN_ID + " = ?", new String[] { String.valueOf(lastSameYfc.mID) }) == 1)
                id = lastSameYfc.mID;
            else
                throw new SQLException("YFC could not be updated at " + lastSameYfc.mID);
        }
        Logger.get().d(TAG, "New YFC inserted: " + id);

        return id;
    }


    /**********************************************************************************************/
    /** ===== Fetch ===== **/
    /**********************************************************************************************/
    public static Collection<Entry> fetch()
    /*--------------------------------------------------------------------------------------------*
     * Reads all entries from table safely_yfc and returns an collection of Entry (return can empty)
     *--------------------------------------------------------------------------------------------*/
    {
        // Prepares the collection and get a database connection
        // -------------------------------------------------------
        Collection<Entry> fetchCollection = new ArrayList<>();
        // A readable connection is enough because fetch changes nothing; marking rows as taken is
        // left to update.
        SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase();

        // Fetch already ACKed YFC and YFC, which were not Finalized at the try again interval
        // ------------------------------------------------------------------------------------
        String  selection       = COLUMN_INSERTED + " > 0 AND " + COLUMN_GW_CONFIRMED + " > 0 AND " + COLUMN_FINALIZED + " = 0 AND (" + COLUMN_PROCESSED + " = 0 OR " + COLUMN_PROCESSED + " < ?)";
        // Cutoff is now minus 86,400,000 ms: with now at 100,000,000 the cutoff is 13,600,000, so
        // a row processed at 13,000,000 is returned again while one processed at 20,000,000 is
        // not.
        String[] selectionArgs  = new String[] { String.valueOf(System.currentTimeMillis() - TRY_AGAIN_IF_NOT_FINALIZED) };

        try (Cursor cursor = db.query(TABLE, null, selection, selectionArgs, null, null, null))
        {
            if (cursor != null)
                if (cursor.moveToFirst()) do
                {
                    Entry entry = new Entry(cursor);
                    // A nonzero processed time here means an earlier processing run never reached
                    // FINALIZED within 24 hours, so this is a retry.
                    if (entry.processed() > 0)
                        Logger.get().e(TAG, "Not finalized YFC found: " + entry);

                    fetchCollection.add(entry);
                } while (cursor.moveToNext());
        }

        // Fetch, Returns
        // ---------------
        if (!fetchCollection.isEmpty())
            Logger.get().d(TAG, "Fetch successfully with " + fetchCollection.size());

        // Empty, never null, when no row matches.
        return fetchCollection;
    }


    /**********************************************************************************************/
    /** ===== Update ===== **/
    /**********************************************************************************************/
    public static void update(long id, @NonNull Action action)
    /*--------------------------------------------------------------------------------------------*
     * Updates the status of an entry in the table safely_yfc
     *--------------------------------------------------------------------------------------------*/
    {
        // Writable connection, because a single column of one row is changed.
        SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
        // One time value is taken before the switch so the stamp does not depend on when the query
        // runs.
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();

        // Each action sets only its own column; other columns keep their values, so sending
        // GW_ACK_SENT twice just moves the confirmation time forward.
        switch (action)
        {
            case GW_ACK_SENT:
                values.put(COLUMN_GW_CONFIRMED, time);
                break;

            case TAKEN_TO_PROCESSING:
                values.put(COLUMN_PROCESSED, time);
                break;

            case FINALIZED:
                values.put(COLUMN_FINALIZED, time);
                break;
        }

        // An unknown id affects 0 rows and is only logged; unlike insert, update never throws for
        // a missing row.
        if (db.update(TABLE, values, COLUMN_ID + " = ?", new String[] { String.valueOf(id) }) == 1)
        {
            Logger.get().d(TAG, "Update of YFC at " + id + " to " + action + " successfully");
        }
        else
        {
            Logger.get().e(TAG, "Update of YFC at " + id + " to " + action + " failed");
        }
    }


    /**********************************************************************************************/
    /** ===== Clean Up ===== **/
    /**********************************************************************************************/
    private static final long CLEAN_UP_INTERVAL = TimeUnit.DAYS.toMillis(14);
    /**
     * Meant to run periodically; rows that were never finalized are never deleted here, whatever
     * their age.
     */
    public static void cleanUp()
    /*--------------------------------------------------------------------------------------------*
     * Remove older YFC from table safely_yfc which are finalized
     *--------------------------------------------------------------------------------------------*/
    {
        SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
        // The "> 0" test excludes unfinalized rows, whose finalized value 0 would otherwise always
        // fall below the cutoff.
        String            selection       = COLUMN_FINALIZED + " > 0 AND " + COLUMN_FINALIZED + " < ?";
        // The cutoff is now minus 1,209,600,000 ms, fourteen days, so a row finalized yesterday
        // survives this call.
        String[]          selectionArgs   = new String[] { String.valueOf(System.currentTimeMillis() - CLEAN_UP_INTERVAL) };

        // delete returns the number of removed rows; logging happens only when at least one row
        // was removed.
        int count = db.delete(TABLE, selection, selectionArgs);
        if (count > 0)
            Logger.get().i(TAG, "Finalized YFC removed: " + count);
    }
}
