/*
 * Registers the driving-time module and runs its synchronisation hooks. register() builds a single
 * worker and hands that same instance to SynchronisationManager and MessageRegistrar, then adds
 * the module's ModuleItem; unregister() undoes these steps in reverse order, keyed by IDENTIFIER
 * and the module mask. After each synchronisation, postSynch reads unprocessed protocol-check rows
 * and marks the bookings of each checked day as checked. Incoming message 902 goes through
 * processMsg to processEditResponse. resetDatabase empties the three tables named in the
 * constructor, all in the database shared through DatabaseHelper.get().
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationWorker;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingHistoryTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.ProtocolCheckTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.MainActivity;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.MainFragment;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import org.json.JSONObject;

public class DrivingTimeMessageWorker extends SynchronisationWorker
{
    // Helper defines
    public static final String IDENTIFIER = "drivingTime";
    private static final String TAG = "DrivingTimeMessageWorker";

    /**
     * The constructor is private, so register() is the only way to create a worker. The int array
     * lists the message numbers this worker takes, and processMsg must switch over the same
     * numbers; the string array names the tables it owns.
     */
    private DrivingTimeMessageWorker()
    {
        super(R.string.driving_time,
                IDENTIFIER,
                ModuleManager.EModule.DRIVING_TIME.mask(),
                R.string.driving_time_protocol,
                MainActivity.class,
                new int[]{902},
                new String[]{BookingTable.TABLE,
                        ProtocolCheckTable.TABLE,
                        BookingHistoryTable.TABLE});
    }

    /**
     * Both registries receive the same instance, so messages and synchronisation work on one
     * object.
     */
    public static void register()
    {
        DrivingTimeMessageWorker mw = new DrivingTimeMessageWorker();
        SynchronisationManager.register(mw);
        MessageRegistrar.get().register(mw);

        // registration done -> register module in the module-manager
        ModuleItem mi = new ModuleItem(ModuleManager.EModule.DRIVING_TIME.mask(),
                90,
                1,
                R.drawable.ic_departure_board,
                R.string.driving_time,
                MainActivity.class,
                MainFragment.class,
                null,
                null);

        // The module becomes visible to ModuleManager only after the worker is registered.
        ModuleManager.get().addModule(mi);
    }

    /**
     * Everything is removed by identifier or mask, so no reference to the instance created in
     * register() is needed.
     */
    public static void unregister()
    {
        ModuleManager.get().removeModule(ModuleManager.EModule.DRIVING_TIME.mask());
        MessageRegistrar.get().unregister(IDENTIFIER);
        SynchronisationManager.unregister(IDENTIFIER);
    }

    @Override
    protected boolean resetHistory()
    {
        // Always reports success and does no work.
        return true;
    }

    /**
     * Each delete with a null where clause removes every row but keeps the table. No transaction
     * wraps the three deletes, so if a later one throws, the tables cleared before it stay empty
     * and the method returns false.
     */
    @Override
    protected boolean resetDatabase()
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "deleteDatabase()");

        try
        {
            SQLiteDatabase db = getDatabase();
            db.delete(BookingTable.TABLE, null, null);
            db.delete(BookingHistoryTable.TABLE, null, null);
            db.delete(ProtocolCheckTable.TABLE, null, null);
            return true;
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "deleteDatabase()", e);
            return false;
        }
    }

    @Override
    protected void postSynch(String mobileNumber)
    {
        Logger.get().d(TAG, "postSynch()");

        // The updates below write through this handle. getReadableDatabase on SQLiteOpenHelper
        // normally returns a writable database.
        SQLiteDatabase database = DatabaseHelper.get(getContext()).getReadableDatabase();

        // Only rows with processed equal to 0 match; a row whose processed value is NULL is never
        // picked up.
        String query = "SELECT _id, driver_hexkey, checked_day FROM " + ProtocolCheckTable.TABLE + " WHERE processed=0";
        Cursor c = database.rawQuery(query, new String[]{});

        // Has records at all?
        if ((c != null) && c.moveToFirst())
        {
            do
            {
                // read id and checked date
                String driverHexKey = c.getString(c.getColumnIndexOrThrow(ProtocolCheckTable.COLUMN_DRIVER_HEXKEY));
                long checked_day = c.getLong(c.getColumnIndexOrThrow(ProtocolCheckTable.COLUMN_CHECKED_DAY));
                int processedId = c.getInt(c.getColumnIndexOrThrow(ProtocolCheckTable.COLUMN_ID));

                // The window is open at both ends. With checked_day = 1,000,000 it matches entry
                // dates from 1,000,001 to 87,399,999, so a booking exactly at the start of the day
                // is left out.
                query = "SELECT " + BookingTable.COLUMN_ID + " FROM " + BookingTable.TABLE + " WHERE " + BookingTable.COLUMN_DRIVER_HEXKEY + "=? AND " + BookingTable.COLUMN_ENTRY_DATE + ">? AND " + BookingTable.COLUMN_ENTRY_DATE + "<?";
                // 24 * 60 * 60 * 1000 is computed as an int (86,400,000), which fits, and is then
                // added to the long checked_day.
                Cursor cBooking = database.rawQuery(query, new String[]{driverHexKey, String.valueOf(checked_day), String.valueOf(checked_day + 24 * 60 * 60 * 1000)});

                // Bookings of the checked day found?
                if ((cBooking != null) && cBooking.moveToFirst())
                {
                    // One ContentValues is reused for every booking update and cleared before the
                    // check-row update.
                    ContentValues values = new ContentValues();

                    // go through all bookings of that day and mark them as checked
                    do
                    {
                        int id = cBooking.getInt(cBooking.getColumnIndexOrThrow(BookingTable.COLUMN_ID));

                        values.put(BookingTable.COLUMN_CHECKED, 1);
                        // Each booking is updated on its own by _id, with no transaction around
                        // the loop.
                        database.update(BookingTable.TABLE, values, BookingTable.COLUMN_ID + "=?", new String[]{String.valueOf(id)});
                    }
                    while (cBooking.moveToNext());

                    // mark the current entry of the check-table as processed
                    values.clear();
                    // The check row is marked processed only when at least one booking fell in its
                    // day. A day with no bookings stays at processed=0 and is queried again on the
                    // next postSynch.
                    values.put(ProtocolCheckTable.COLUMN_PROCESSED, 1);
                    database.update(ProtocolCheckTable.TABLE, values, ProtocolCheckTable.COLUMN_ID + "=?", new String[]{String.valueOf(processedId)});
                }
            }
            while (c.moveToNext());
        }
    }

    @Override
    protected SQLiteDatabase getDatabase()
    {
        // Returns the same singleton database that postSynch and DatabaseHelper use.
        return DatabaseHelper.get(getContext()).getReadableDatabase();
    }

    @Override
    protected boolean isNfcSupported(String dataId)
    {
        // Exactly two data ids are accepted. A null dataId throws a NullPointerException here.
        return dataId.equals("persid/plain") || dataId.equals("driverlicense/plain");
    }

    //--------------------------------------------------------------------------
    //
    //  Messages
    //
    //--------------------------------------------------------------------------

    @Override
    protected void processMsg(int msg, String[] parts)
    {
        // Only 902 is handled; every other message number is ignored without logging.
        switch (msg)
        {
            case 902:
                processEditResponse(parts);
                break;
        }
    }

    private void processEditResponse(String[] parts)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "processEditResponse()");

        try
        {
            // parts[5] is expected to hold Base64 text of gzip-compressed JSON. A missing index,
            // bad Base64, bad gzip or invalid JSON is caught below and only logged at debug level.
            byte[] bytes = Base64YF.decode(parts[5]);
            // new String(byte[]) decodes with the platform default charset.
            String s = new String(GzipUtils.decompress(bytes));
            new JSONObject(s);
        }
        catch (Exception e)
        {
            if (Logger.get().isEnabled())
                Logger.get().d(TAG, "processEditResponse()", e);
        }
    }


}
