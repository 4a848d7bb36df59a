/*
 * Opens drivingtime.db through a process-wide SQLiteOpenHelper singleton and creates the booking,
 * protocol-check and history tables. onUpgrade only handles the step from version 1 to 2, which
 * adds the history table. getBookingListItems joins data in memory: it loads the bookings of one
 * driver inside a time window, loads every history row grouped by portal id, and attaches each
 * booking's history list.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingListItem;
import de.belmeza.yellowfleetapp.utils.YfMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = "DatabaseHelper";

    // Setting Database informations
    public static final String DATABASE_NAME = "drivingtime.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * Shared by every get() call; the context from the first call is the one the helper keeps.
     */
    private static DatabaseHelper mInstance = null;

    /**
     * Constructor
     * @param context The application context
     */
    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Singleton accessor
     */
    public static synchronized DatabaseHelper get(Context context)
    {
        if (mInstance == null)
            mInstance = new DatabaseHelper(context);
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Each statement uses "if not exists", so running it against an existing table does
        // nothing.
        db.execSQL(BookingTable.DATABASE_CREATE);
        db.execSQL(ProtocolCheckTable.DATABASE_CREATE);
        db.execSQL(BookingHistoryTable.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only an upgrade from exactly 1 to 2 changes the schema; any other version pair runs
        // nothing.
        if (oldVersion == 1 && newVersion == 2)
        {
            db.execSQL(BookingHistoryTable.DATABASE_CREATE);
        }
    }

    /**
     * args must hold three values in query order: driver hex key, lower entry-date bound and upper
     * entry-date bound, both bounds exclusive. A booking gets history rows added only when some
     * history row has the same portal id.
     */
    public List<BookingListItem> getBookingListItems(String[] args)
    {
        List<BookingListItem> result = new ArrayList<>();

        List<BookingTable> bookings = getBookingTables(args);
        Map<Integer, List<BookingHistoryTable>> bookingHistory = getBookingHistoryTables();

        for(BookingTable b : bookings)
        {
            BookingListItem item = new BookingListItem(b);

            // portalId is autoboxed to Integer so that it matches the map's keys.
            if(bookingHistory.containsKey(b.portalId))
                item.bookingHistory.addAll(bookingHistory.get(b.portalId));

            result.add(item);
        }

        return result;
    }

    private List<BookingTable> getBookingTables(String[] args)
    {
        List<BookingTable> result = new ArrayList<>();

        // deleted = 0 also drops rows whose deleted value is NULL. Results are sorted by entry
        // date ascending.
        String queryBooking = "SELECT * FROM " + BookingTable.TABLE
                + " WHERE " + BookingTable.COLUMN_DRIVER_HEXKEY + " = ? "
                + " AND " + BookingTable.COLUMN_ENTRY_DATE + " > ? AND " + BookingTable.COLUMN_ENTRY_DATE + " < ? "
                + " AND " + BookingTable.COLUMN_DELETED + " = 0 " + " ORDER BY "
                + BookingTable.getColumn(BookingTable.TABLE, BookingTable.COLUMN_ENTRY_DATE) + " ASC";

        // try-with-resources closes the cursor even if getItem throws on a missing column.
        try (Cursor cursor = getReadableDatabase().rawQuery(queryBooking, args))
        {
            if (null != cursor && cursor.moveToFirst())
            {
                do
                {
                    BookingTable b = BookingTable.getItem(cursor);
                    result.add(b);
                }
                while (cursor.moveToNext());
            }
        }

        return result;
    }

    private Map<Integer, List<BookingHistoryTable>> getBookingHistoryTables()
    {
        Map<Integer, List<BookingHistoryTable>> result = new HashMap<>();

        // Loads the whole history table for every driver. Rows are sorted by portal id and then
        // edit date, so each list built below is in edit-date order because rows are appended in
        // cursor order.
        String queryBookingHistory = "SELECT * FROM " + BookingHistoryTable.TABLE
                + " ORDER BY "
                + BookingHistoryTable.getColumn(BookingHistoryTable.TABLE, BookingHistoryTable.COLUMN_PORTAL_ID) + ", "
                + BookingHistoryTable.getColumn(BookingHistoryTable.TABLE, BookingHistoryTable.COLUMN_EDIT_DATE) + " ASC";

        try (Cursor cursor = getReadableDatabase().rawQuery(queryBookingHistory, new String[]{}))
        {
            if (null != cursor && cursor.moveToFirst())
            {
                do
                {
                    BookingHistoryTable bh = BookingHistoryTable.getItem(cursor);
                    // Just add this booking-object into resultset
                    YfMap.getEntryFromMap(result, bh.PortalId).add(bh);
                }
                while (cursor.moveToNext());
            }
        }

        return result;
    }
}
