/*
 * Owns the app's single SQLite database: a lazily created, process-wide SQLiteOpenHelper that
 * builds the full version-40 schema on a fresh install and moves older files forward one version
 * at a time. For databases at version 6 or lower, onUpgrade first runs a bulk migration. Most of
 * its helpers read an old table into ContentValues rows, drop it, recreate it in the new layout
 * and write the rows back through insertData, one transaction per call. onUpgrade then loops over
 * each version number above the stored one and applies the matching switch case; most cases catch
 * and log their own errors, so a failing step usually does not stop later ones. Several migrate
 * helpers read tables that earlier helpers rebuilt, so the call order inside the legacy block
 * matters.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.PNA_505_506_513_CustomDialog;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.models.CustomDialogEntry;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.tours.model.MigrateToTourLib;
import de.belmeza.yellowfleetapp.utils.RandomUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper opens the file only when getWritableDatabase or getReadableDatabase is first
 * called, and only then runs onCreate or onUpgrade. Nothing in this class touches the database at
 * construction time.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Tag shared by the android.util.Log calls and the app Logger calls, so both log streams can
     * be filtered the same way.
     */
    private static final String TAG = "Database";
    /**
     * Must equal the highest case label in onUpgrade. Raising it without adding a matching case
     * still stamps the new number on the file but changes nothing, because the switch has no
     * default branch. A fresh install skips every step and gets the schema that onCreate declares
     * directly.
     */
    public static final int DATABASE_VERSION = 40;
    /**
     * File name passed to SQLiteOpenHelper; the framework places it in the app's private database
     * directory.
     */
    public static final String DATABASE_NAME = "yellowfleetapp.db";

    /**
     * Process-wide instance, written only inside the synchronized getInstance, so two threads
     * cannot build two helpers for the same file.
     */
    private static DatabaseHelper instance;

    /**
     * Lazily builds the helper on first call. Only the context from that first call reaches the
     * superclass constructor; contexts passed later are ignored because the existing instance is
     * returned unchanged.
     */
    public static synchronized DatabaseHelper getInstance(@NonNull Context context)
    {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Private so callers must go through getInstance and share one helper, which keeps a single
     * connection pool for the file.
     */
    private DatabaseHelper(@NonNull Context context)
    {
        // A null cursor factory makes queries return the framework's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called only when the database file does not exist yet. Creates every current table at its
     * final version-40 layout, so none of the numbered upgrade steps run for a fresh install.
     * Tables that steps 39 and 40 drop (the old tour tables, the per-module queues, inventory) are
     * not created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Logged through android.util.Log rather than the app Logger, so it shows even when Logger
        // output is disabled.
        Log.d(TAG, "onCreate() Version: " + DATABASE_VERSION);
        // This layout already contains the columns added later by steps 24 (type), 30
        // (parentpnfid) and 33/34 (ctitle), so upgraded and fresh databases end up with the same
        // column set for this queue.
        db.execSQL("create table if not exists customdialogqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, fragment integer not null, fragmentcounter integer not null, pnfid integer not null, dialogid integer not null, title text not null, data text not null, datalength integer not null, sourcetype integer not null, sourceid integer not null, type integer not null, parentpnfid integer not null,ctitle text not null);");
        // Same statement as case 28 and the legacy block; create-if-not-exists makes any repeat a
        // no-op.
        db.execSQL("create table if not exists apirequestqueue (_id integer primary key autoincrement, inserted integer not null, status integer not null, location text not null, inputraw text not null, rprovider text not null, resultrecv text not null, finalized integer not null, trying integer not null );");
        // The composite key allows one row per dialog id and position. Inserting a second row with
        // the same pair fails, and insertOrThrow in insertData would then abort that batch.
        db.execSQL("create table if not exists customdialog (_id integer not null, position integer not null, title text not null, driverauthentication integer not null, entries blob not null, PRIMARY KEY ( _id, position ) );");
        db.execSQL("create table if not exists download (_id integer primary key autoincrement, inserttime integer not null, updatetime integer not null, title text not null, description text not null, url text not null, filename text not null, filesize integer not null, downloadedfilesize integer not null, status integer not null, reason integer not null, reasonmessage text not null, ishidden integer not null, mediaid integer not null, mediatype integer not null, lastshown integer not null );");
        db.execSQL("create table if not exists fuelcard (_id integer primary key, title text not null );");
        db.execSQL("create table if not exists inputhistory (_id integer primary key autoincrement, key text not null, value text not null, lastuse integer not null );");
        db.execSQL("create table if not exists logbook (_id integer primary key, identifier text not null, title text not null );");
        db.execSQL("create table if not exists messagetemplate (_id integer primary key, title text not null, localized text not null );");
        // The table name is quoted because UPDATE is an SQL keyword; leaving the quotes off makes
        // the statement fail to parse.
        db.execSQL("create table if not exists 'update' (_id integer primary key autoincrement, packagename text not null, versioncode integer not null, versionname text not null, file text not null, filesize integer, source integer not null);");
        db.execSQL("create table if not exists worktime (_id integer primary key, key text not null, type integer not null, title text not null );");
        // Plain list of error numbers with an autoincrement id; nothing here stops the same number
        // from being stored twice.
        db.execSQL("create table if not exists errorblacklist (_id integer primary key autoincrement,errornumber integer not null );");
        // Created with ek_color already in place, so on fresh installs step 31's column addition
        // is never needed.
        db.execSQL("create table if not exists event_keys (_id integer primary key, ek_subject text not null, ek_key text not null, ek_color text not null);");
        db.execSQL("create table if not exists drivers (_id integer primary key autoincrement, driver_hexkey text not null, driver_name text not null, driver_parent_id integer not null );");
        // The unique constraint on hash makes a second insert of the same hash fail instead of
        // adding a duplicate row.
        db.execSQL("create table if not exists 'filehash' (_id integer primary key autoincrement, hash text not null unique, path text, name text not null, requested integer not null, received integer not null, filesize integer, mime text, state integer not null );");
        db.execSQL("create table if not exists worktimeV3History (_id integer primary key autoincrement, activityName text not null, activityId text not null, costcenterName text, costcenterId text, personKey text not null, personName text not null, insertTime integer not null, updateTime integer not null, gps text not null, state integer not null );");
        db.execSQL("create table if not exists pnatoyfqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, gpsfix integer not null, gps text not null, trycounter integer not null, driverkey text not null, drivername text not null, pna_number integer not null, pna text not null);");
        // payload is part of the initial layout here and of the step 29 creation as well, matching
        // what step 35 adds.
        db.execSQL("create table if not exists locationqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, gpsfix integer not null, gps text not null, trycounter integer not null, driverkey text not null, drivername text not null, interval integer not null, msgtype integer not null, payload text not null);");
        // Same definition as updateStage36, so upgraded and new databases share the layout.
        db.execSQL("create table if not exists safely_yfc (_id integer primary key autoincrement, inserted integer not null, confirmed integer not null, processed integer not null, finalized integer not null, count integer not null, payload text not null, hash integer not null );");
    }

    /**
     * Brings an existing database from oldVersion to newVersion. Version 6 and lower first take the
     * one-shot migration block; every version is then stepped one version at a time.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this inside its own transaction and writes the new version number
        // only when the method returns normally. An exception that escapes therefore rolls back
        // all work and leaves the old version, so the whole upgrade is retried on the next open.
        // Most steps below catch their own exceptions, which lets the version advance even when a
        // step fails.
        Log.d(TAG, "onUpgrade() OldVersion: " + oldVersion + " NewVersion: " + newVersion);

        // Database migration from FleetV2
        if(oldVersion <= 6)
        {
            // Each create statement in this block sits in its own try with an empty catch, so a
            // failure is neither logged nor stops the statements after it.
            Log.i(TAG, "onUpgrade() Migrate from FleetV2.");

            // Update custom dialog queue table
            try { db.execSQL("create table if not exists customdialogqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, fragment integer not null, fragmentcounter integer not null, pnfid integer not null, dialogid integer not null, title text not null, data text not null, datalength integer not null, sourcetype integer not null, sourceid integer not null, type integer not null, parentpnfid integer not null,ctitle text not null);"); } catch(Exception e) {}

            // Update fuel queue table
            try { db.execSQL("create table if not exists fuelqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, summary real not null, amount real not null, mileage real not null, card text not null, summary_adblue real not null, amount_adblue real not null );");
            } catch(Exception e) {}

            // Update inventory queue table
            try { db.execSQL("create table if not exists inventoryqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, uuid text not null, title text not null, version integer not null, profilechanges text not null,sourcetype integer not null, sourceid integer not null );");
            } catch(Exception e) {}

            // Update logbook queue table
            try { db.execSQL("create table if not exists logbookqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, logbookid integer not null, identifier text not null, title text not null, reason text not null );");
            } catch(Exception e) {}

            // Update order activity queue table
            try { db.execSQL("create table if not exists orderactivityqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, portalid integer not null, ordertype integer not null, statustype integer not null, description text not null, type integer not null, data text not null );");
            } catch(Exception e) {}

            // Update response queue table
            try { db.execSQL("create table if not exists responsequeue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, type integer not null, data text not null );"); }
            catch(Exception e) {}

            // Creates the work time queue in its full layout, including the retry and imei columns
            // that steps 16 and 18 would otherwise add.
            try { db.execSQL("create table if not exists worktimequeue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, worktimeid integer not null, key text not null, type integer not null, title text not null, information text not null, personkey text not null );");
            } catch(Exception e) {}

            // Update send queue table
            try { db.execSQL("CREATE TABLE IF NOT EXISTS sendqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, module text not null, pna integer not null, history text not null, length integer not null, position integer not null, data_type integer not null, data text not null );"); } catch(Exception e) {}

            // Update API request queue table
            try { db.execSQL("create table if not exists apirequestqueue (_id integer primary key autoincrement, inserted integer not null, status integer not null, location text not null, inputraw text not null, rprovider text not null, resultrecv text not null, finalized integer not null, trying integer not null );"); } catch(Exception e) {}

            // Update ErrorBlackListTable
            try { db.execSQL("create table if not exists errorblacklist (_id integer primary key autoincrement,errornumber integer not null );"); } catch(Exception e) {}

            // Database migration
            migrateCustomDialogTable(db);
            // Drops only a table named downloads; an existing download table is kept as is because
            // the create that follows uses if not exists.
            migrateDownloadTable(db);
            // Each of these calls reads, drops, recreates and refills one table, and a failure in
            // one is logged inside it without stopping the next call.
            migrateFuelCardTable(db);
            migrateInputHistoryTable(db);
            migrateLogbookTable(db);
            // Must run before migrateMessagesTable. It drops messagequeue and moves its open rows
            // into responsequeue, which was created earlier in this block; migrateMessagesTable
            // then builds a new messagequeue from the messages table. Swapping the two calls would
            // drop the freshly filled messagequeue.
            migrateMessageQueue(db);
            migrateMessageTemplateTable(db);
            // Converts each old message row into a row of the new messagequeue layout, marked
            // complete.
            migrateMessagesTable(db);
            migrateOrderStateTable(db);
            // Must run after migrateCustomDialogTable, because it reads customdialog rows through
            // CustomDialogTable.getItem, which expects the layout that call writes.
            migrateOrdersTable(db);
            // No rows are carried over; the update table is simply recreated empty.
            migrateUpdateTable(db);
            migrateWorkTimeTable(db);

            // Databases at version 6 or lower then also run the numbered steps below. The tables
            // that block creates already carry the columns some steps add, so those steps only log
            // a failure and change nothing.
        }

        // Walks every intermediate version, so a jump skips nothing. Example: oldVersion 30 and
        // newVersion 40 run cases 31 through 40 in order. oldVersion 5 runs the legacy block and
        // then versions 6 to 40, where 6 to 11, 19 and 20 have no case and do nothing.
        for(int version = oldVersion + 1; version <= newVersion; version++)
        {
            // Logged for every version in the range, including the ones without a case.
            Logger.get().d(TAG, "onUpgrade() - update to database version " + version);
            switch(version)
            {
                case 12:
                    // Rebuilds the download table with the current columns and keeps its rows.
                    upgradeDownloadTable(db);
                    break;

                case 13:
                    // Creates the inventory queue with title, sourcetype and sourceid already
                    // present. Step 14 then tries to add these same columns again.
                    try { db.execSQL("create table if not exists inventoryqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, uuid text not null, title text not null, version integer not null, profilechanges text not null,sourcetype integer not null, sourceid integer not null );");
                    } catch(Exception e) {}
                    // An empty catch here, unlike the later cases, means a failure leaves no log
                    // entry.
                    break;

                case 14:
                    // Each of these two helpers catches its own errors, so a failure in the first
                    // does not prevent the second.
                    upgradeInventoryQueueTable(db);
                    upgradeOrderTables(db);
                    break;

                case 15:
                    // Errors are discarded without logging, as in case 13.
                    try { db.execSQL("create table if not exists errorblacklist (_id integer primary key autoincrement,errornumber integer not null );"); } catch (Exception e) {}
                    break;

                case 16:
                    // Adds retry columns to the queue tables and puts rows in state -1 back in
                    // line for upload.
                    upgradeQueuesByRetryColumns(db);
                    break;

                case 17:
                    // Creates the send queue with retry and imei columns already present, one
                    // version before step 18 adds imei to the other queues.
                    try { db.execSQL("CREATE TABLE IF NOT EXISTS sendqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, module text not null, pna integer not null, history text not null, length integer not null, position integer not null, data_type integer not null, data text not null );"); } catch (Exception e)
                    {
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;

                case 18:
                    // oldVersion is passed on so the helper can decide whether sendqueue gets the
                    // imei column added.
                    upgradeQueuesByImeiColumns(db, oldVersion);
                    break;

                case 21:
                    // Create-if-not-exists makes this step a no-op when the drivers table already
                    // exists.
                    try { db.execSQL("create table if not exists drivers (_id integer primary key autoincrement, driver_hexkey text not null, driver_name text not null, driver_parent_id integer not null );"); } catch (Exception e)
                    {
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;

                case 22:
                    // This definition already contains ek_color, so databases that run this step
                    // see step 31's ALTER fail and only log it.
                    try { db.execSQL("create table if not exists event_keys (_id integer primary key, ek_subject text not null, ek_key text not null, ek_color text not null);"); } catch (Exception e)
                    {
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;

                case 23:
                    // Both columns sit in one try, so if the first ALTER throws, the second is
                    // never attempted. Existing rows get no explicit value for either column.
                    try {
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s REAL ''", "fuelqueue",   "amount_adblue" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s REAL ''", "fuelqueue",   "summary_adblue" ) );
                    } catch (Exception e)
                    {
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;

                case 24:
                    try {
                        // The statements run in sequence within one try; the first failure, for
                        // example a missing tour table, skips every statement after it in this
                        // case, including the orderstatus rebuild.
                        db.execSQL("create table if not exists 'filehash' (_id integer primary key autoincrement, hash text not null unique, path text, name text not null, requested integer not null, received integer not null, filesize integer, mime text, state integer not null );");
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER ''", "customdialogqueue",  "type" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER ''", "tour",  "mode" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s TEXT ''", "orderstatus",  "form" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER ''", "orderstatus",  "relation" ) );
                        // Gives every existing status row relation 0 before the table is copied,
                        // so the copy carries a definite value instead of NULL.
                        db.execSQL("UPDATE `orderstatus` SET `relation` = 0");
                        // Renaming frees the name orderstatus, so the create on the next line
                        // really builds a new table; with the old one still present,
                        // create-if-not-exists would do nothing.
                        db.execSQL("ALTER TABLE `orderstatus` RENAME TO `orderstatustmp`");
                        db.execSQL("create table if not exists orderstatus (_id integer not null, type integer not null, title text not null, action integer not null, actionid text, relation integer, ident text, form text, translations text );");
                        // Only the listed columns are copied; ident and translations stay NULL
                        // until step 25 fills them.
                        db.execSQL("INSERT INTO `orderstatus`( `_id`, `type`, `title`, `action`, `actionid`, `relation`, `form` ) SELECT `_id`, `type`, `title`, `action`, `actionid`, `relation`, `form`  FROM `orderstatustmp`");
                        // Dropping the renamed copy last means the data still exists in one of the
                        // two tables if a statement above fails.
                        db.execSQL("DROP TABLE `orderstatustmp`");
                    } catch (Exception e)
                    {
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;

                case 25:
                    try{
                        // Also catches exceptions other than JSONException that escape the
                        // migration, so this step cannot abort the enclosing upgrade.
                        migrateOrderStatusToMultiLanguage(db);
                    } catch (Exception e){
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;


                case 26:
                    try {
                        // The new workflow table keys rows by an explicit integer id rather than
                        // an autoincrement.
                        db.execSQL("create table if not exists workflow (_id integer not null primary key, mode integer not null, links text, forms text, nodes text );");

                        // The DEFAULT -1 means every existing destination, shipment and tour row
                        // reads -1 in the three workflow columns after this step. Nine ALTERs run
                        // in one try, so a failure on one table skips the tables after it.
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "destination",  "workflow" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "destination",  "workflowstep" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "destination",  "workflowlaststep" ) );

                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "shipment",  "workflow" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "shipment",  "workflowstep" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "shipment",  "workflowlaststep" ) );

                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "tour",  "workflow" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "tour",  "workflowstep" ) );
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "tour",  "workflowlaststep" ) );

                    } catch (Exception e)
                    {
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;

                case 27:

                    try {
                        // Create-if-not-exists makes this a no-op when the history table already
                        // exists.
                        db.execSQL("create table if not exists worktimeV3History (_id integer primary key autoincrement, activityName text not null, activityId text not null, costcenterName text, costcenterId text, personKey text not null, personName text not null, insertTime integer not null, updateTime integer not null, gps text not null, state integer not null );");
                    } catch (Exception e)
                    {
                        Logger.get().e(TAG, "update to version " + version + " failed.", e);
                    }
                    break;

                case 28:
                    try{
                        // Same definition as onCreate; repeated here for databases that skipped
                        // the legacy block.
                        db.execSQL("create table if not exists apirequestqueue (_id integer primary key autoincrement, inserted integer not null, status integer not null, location text not null, inputraw text not null, rprovider text not null, resultrecv text not null, finalized integer not null, trying integer not null );");
                    } catch (Exception e){
                        Logger.get().e(TAG, "Create ApiRequestQueueTable on " + version + " version failed.", e);
                    }
                    break;

                case 29:
                    try {
                        // Both tables are created in one try, so if the first create fails,
                        // locationqueue is not created by this step.
                        db.execSQL("create table if not exists pnatoyfqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, gpsfix integer not null, gps text not null, trycounter integer not null, driverkey text not null, drivername text not null, pna_number integer not null, pna text not null);");
                        db.execSQL("create table if not exists locationqueue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, gpsfix integer not null, gps text not null, trycounter integer not null, driverkey text not null, drivername text not null, interval integer not null, msgtype integer not null, payload text not null);");
                    } catch (Exception e) {
                        Logger.get().e(TAG, "Create PnaTable or LocationQueueTable on " + version + " version failed.", e);
                    }
                    // Runs outside the try, so it executes even when the table creation above
                    // failed, and any exception it raises is not caught by this case.
                    PNA_505_506_513_CustomDialog.repairDB(db);
                    break;

                case 30:
                    try {
                        // Rows already present get parentpnfid 0 through the column default.
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "customdialogqueue",  "parentpnfid" ) );
                    } catch (Exception e) {
                        Logger.get().e(TAG, "Extend customdialogqueue by parentpnfid on " + version + " version failed.", e);
                    }
                    break;

                case 31:
                    try {
                        // Catches Throwable rather than Exception, so errors as well as SQL
                        // exceptions only produce a log entry here.
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''", "event_keys",  "ek_color" ) );
                    } catch (Throwable e) {
                        Logger.get().e(TAG, "Extend event_keys by ek_color on " + version + " version failed.", e);
                    }
                    break;

                case 32:
                    try {
                        // Existing destination rows receive an empty string, which satisfies the
                        // NOT NULL constraint.
                        db.execSQL(String.format( "ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''", "destination",  "trailers" ) );
                    } catch (Throwable e) {
                        Logger.get().e(TAG, "Extend destination by trailers on " + version + " version failed.", e);
                    }
                    break;

                case 33:
                    try {
                        // updateStage33 adds ctitle unconditionally; if the column already exists
                        // the ALTER throws and only this log entry results.
                        updateStage33(db);
                    } catch (Throwable e) {
                        Logger.get().e(TAG, "Extend customdialogqueue by ctitle on " + version + " version failed.", e);
                    }
                    break;

                case 34:
                    try {
                        // Step 34 checks for ctitle before adding it, so it adds the column
                        // exactly when step 33 did not.
                        updateStage34(db);
                    } catch (Throwable e) {
                        Logger.get().e(TAG, "Version 34: Extend of customdialogqueue by ctitle on version " + version + " failed.", e);
                    }
                    break;

                case 35:
                    try {
                        // locationqueue created in step 29 already declares payload, so for such
                        // databases this ALTER throws and is only logged.
                        updateStage35(db);
                    } catch (Throwable e) {
                        Logger.get().e(TAG, "Version 35: Extend of locationqueue by payload on version " + version + " failed.", e);
                    }
                    break;

                case 36:
                    try {
                        // Create-if-not-exists makes this step repeatable without error.
                        updateStage36(db);
                    } catch (Throwable e) {
                        Logger.get().e(TAG, "Version 36: create table safely_yfc failed", e);
                    }
                    break;

                case 37:
                try {
                    // Adds the localized column to messagetemplate with an empty-string default.
                    updateStage37(db);
                } catch (Throwable e) {
                    Logger.get().e(TAG, "Version 37: extend chat template table messagetemplate failed", e);
                }
                break;

                case 38:
                    try {
                        // Adds trailercheckresult to destination with default 0.
                        updateStage38(db);
                    } catch (Throwable e) {
                        Logger.get().e(TAG, "Version 38: extend chat template table messagetemplate failed", e);
                    }
                    break;

                case 39:
                    try {
                        // Migrates the tour data into the new library tables and then drops the
                        // old tour and queue tables.
                        updateStage39(db);
                    } catch( Throwable e ) {
                        Logger.get().e( TAG, "Case 39: migrate to new tour-DB failed", e );
                    }
                    break;

                case 40:
                    try {
                        // Drops the inventory table; DROP IF EXISTS makes it a no-op when the
                        // table is absent.
                        updateStage40(db);
                    } catch( Throwable e ) {
                        Logger.get().e( TAG, "Case 40: inventory removing failed", e );
                    }
                    break;
            }
        }
    }

    /**
     * Updates the database to version 33.
     * @param pDatabase A writeable database
     */
    public static void updateStage33(@NonNull SQLiteDatabase pDatabase)
    {
        // Public and static so it can run against any writable database. It throws if ctitle
        // already exists; onUpgrade catches that.
        pDatabase.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''", "customdialogqueue", "ctitle" ) );
    }

    /**
     * Updates the database to version 34.
     * @param pDatabase A writeable database
     */
    public static void updateStage34( final @NonNull SQLiteDatabase pDatabase ) {

        // Set to true only when the loop below finds a column named ctitle.
        boolean           bHasColumn = false;

        try ( Cursor cursor = pDatabase.rawQuery( "PRAGMA table_info(customdialogqueue)", null) ) {

            if ( cursor.moveToFirst() ) {
                do {
                    String sFieldName = cursor.getString( cursor.getColumnIndexOrThrow ( "name" ) );
                    // Exact, case-sensitive match on the stored column name.
                    if ( sFieldName.equals( "ctitle" ) ) {
                        bHasColumn = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }

        // Makes the step idempotent: after step 33 added ctitle this does nothing; if step 33
        // failed it adds the column now.
        if ( !bHasColumn ) {
            pDatabase.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''",
                                              "customdialogqueue",
                                              "ctitle" ) );
        }

    }

    /**
     * Updates the database to version 35.
     * @param pDatabase A writeable database
     */
    public static void updateStage35(@NonNull SQLiteDatabase pDatabase) {
        // Throws if payload already exists, as it does for tables created by step 29 or onCreate.
        pDatabase.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''", "locationqueue",  "payload"));
    }

    /**
     * Updates the database to version 36.
     * @param pDatabase A writeable database
     */
    public static void updateStage36(@NonNull SQLiteDatabase pDatabase) {
        // Create-if-not-exists makes repeated calls harmless.
        pDatabase.execSQL("create table if not exists safely_yfc (_id integer primary key autoincrement, inserted integer not null, confirmed integer not null, processed integer not null, finalized integer not null, count integer not null, payload text not null, hash integer not null );");
    }

    /**
     * Updates the database to version 37.
     * @param pDatabase A writeable database
     */
    public static void updateStage37(@NonNull SQLiteDatabase pDatabase) {
        // Existing templates get an empty localized value, satisfying NOT NULL.
        pDatabase.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''", "messagetemplate",  "localized" ) );
    }

    /**
     * Updates the database to version 38.
     *
     * @param pDatabase A writeable database
     */
    public static void updateStage38(@NonNull SQLiteDatabase pDatabase) {
        // Existing destination rows get trailercheckresult 0.
        pDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", "destination", "trailercheckresult"));
    }

    /**
     * Updates to db-version 39: tours
     *
     * @param pDatabase A writable database
     */
    public static void updateStage39( @NonNull SQLiteDatabase pDatabase ) throws Exception {
        // Runs before any drop, so the old tables are still readable during the migration. If it
        // throws, none of the drops below run and the old tables remain, while onUpgrade logs the
        // error and still advances the version.
        new MigrateToTourLib().execute( pDatabase );

        // Delete old tables after migration
        pDatabase.execSQL( "DROP TABLE IF EXISTS orderstatus;" );
        // Each drop uses IF EXISTS, so tables absent on a given device do not cause an exception
        // that would skip the remaining drops.
        pDatabase.execSQL( "DROP TABLE IF EXISTS workflow;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS tour;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS destination;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS shipment;" );
        // The message queue and the per-module queue tables below are dropped together with the
        // tour tables in this step.
        pDatabase.execSQL( "DROP TABLE IF EXISTS messagequeue;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS orderactivityqueue;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS inventoryqueue;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS sendqueue;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS logbookqueue;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS fuelqueue;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS worktimequeue;" );
        pDatabase.execSQL( "DROP TABLE IF EXISTS responsequeue;" );
    }

    /**
     * Updates to db-version 40: Inventory removed.
     *
     * @param pDatabase A writable database
     */
    public static void updateStage40( @NonNull SQLiteDatabase pDatabase ) {
        // The dedicated inventory table has been removed
        pDatabase.execSQL( "DROP TABLE IF EXISTS inventory;" );
    }

    /**
     * Adds an imei column to the listed queue tables and then stamps every row with the current
     * device IMEI. Each table has its own try, so a failure on one table is logged and the loop
     * continues with the next.
     */
    private void upgradeQueuesByImeiColumns(@NonNull SQLiteDatabase db, int oldVersion)
    {
        // Nine queue tables; sendqueue is the only one that gets special treatment, through the
        // oldVersion check below.
        String tables[] =
        {
            "customdialogqueue",
            "fuelqueue",
            "inventoryqueue",
            "logbookqueue",
            "messagequeue",
            "orderactivityqueue",
            "responsequeue",
            "worktimequeue",
            "sendqueue"
        };

        // One ContentValues instance is reused for every table, since each row receives the same
        // value.
        ContentValues cv = new ContentValues();
        // Read once before the loop; if this lookup throws, no table is changed and the exception
        // leaves the method.
        cv.put( "imei", DeviceIdentification.get().getImei() );

        for(String table: tables)
        {
            try
            {
                // The ALTER is skipped only for sendqueue when oldVersion is 18; every other
                // combination adds the column. Example: table fuelqueue adds it for any
                // oldVersion; table sendqueue with oldVersion 12 adds it as well.
                if( (oldVersion != 18) || !table.equals("sendqueue") )
                {
                    Log.d(TAG, "upgradeQueuesByImeiColumns(): insert imei in " + table);
                    // DEFAULT 0 fills existing rows so the NOT NULL column is valid before the
                    // update stamps the real value.
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT 0", table, "imei"));
                }

                Log.d(TAG, "upgradeQueuesByImeiColumns(): update " + table);
                // A null where clause updates every row of the table. It sits in the same try as
                // the ALTER, so a failed ALTER also skips the update for that table.
                db.update(table, cv, null, null);
            }
            catch(Exception ex)
            {
                Logger.get().e(TAG, "upgradeQueuesByImeiColumns() - addColumn failed on " + table, ex);
            }
        }
    }

    /**
     * Adds retrycounter and retrytime to the queue tables and moves rows in status -1 back to
     * waiting-for-upload with a retry scheduled five minutes ahead. sendqueue is not in this list.
     */
    private void upgradeQueuesByRetryColumns(@NonNull SQLiteDatabase db)
    {
        String tables[] =
        {
            "customdialogqueue",
            "fuelqueue",
            "inventoryqueue",
            "logbookqueue",
            "messagequeue",
            "orderactivityqueue",
            "responsequeue",
            "worktimequeue"
        };

        // Both columns are added as INTEGER NOT NULL DEFAULT 0, so existing rows start with a zero
        // counter and a zero time.
        String fields[] =
        {
            "retrycounter",
            "retrytime"
        };

        // The status that requeued rows receive; toDB() converts it to the integer stored in the
        // status column.
        final MSG_STATE STATUS_NEW = MSG_STATE.STATUS_WAIT_OF_UPLOAD;
        // Example: if the clock reads 1,000,000 ms, the retry time becomes 1,000,000 + 300,000 =
        // 1,300,000 ms. The same value is used for every table and row in this call.
        final long newRetryTime = System.currentTimeMillis() + (5 * 60 * 1000); // Now + 5 minutes

        // Add new columns
        for(String table: tables)
        {
            for(String field: fields)
            {
                try
                {
                    // Each column has its own try, so an existing retrycounter does not prevent
                    // retrytime from being added.
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", table, field));
                }
                catch(Exception ex)
                {
                    Logger.get().e(TAG, "upgradeQueuesByRetryColumns() - addColumns failed on " + table, ex);
                }
            }

            // Modify previous tries and set state to "wait-of-upload".
            try
            {
                // Responses of type 857 are left out
                if(table.equals("responsequeue"))
                {
                    // Locale.ENGLISH keeps %d as plain ASCII digits whatever the device locale is.
                    // SQLite treats retryCounter and retrycounter as the same column because
                    // identifiers are case-insensitive. Rows of type 857 keep status -1.
                    db.execSQL(String.format(Locale.ENGLISH, "UPDATE %s SET status = %d, statustext = \"\", retryCounter = 1, retryTime = %d WHERE status = -1 AND type != 857", table, STATUS_NEW.toDB(), newRetryTime));
                    // Skips the generic update at the end of the loop body, which would otherwise
                    // also requeue the excluded type.
                    continue;
                }

                // Reset the custom dialog queue row by row and rebuild its upload data
                if(table.equals("customdialogqueue"))
                {
                    // One ContentValues reused for all rows and cleared at the start of each pass.
                    ContentValues cv = new ContentValues();
                    // Only rows with status -1 are read; column 0 is _id and column 1 is
                    // uploaddata, matching the indexes used below.
                    Cursor cs = db.query(table, new String[] { "_id", "uploaddata" }, "status = -1", null, null, null, null);
                    if(cs.moveToFirst())
                    {
                        do
                        {
                            // Clearing prevents an uploaddata value from a previous row leaking
                            // into a row whose upload data fails to parse.
                            cv.clear();
                            cv.put("status", STATUS_NEW.toDB());
                            cv.put("statustext", "");
                            // Custom dialog rows restart at retry count 0, while the SQL updates
                            // for the other tables set 1.
                            cv.put("retrycounter", 0);
                            cv.put("retrytime", newRetryTime);

                            try
                            {
                                // Build new upload data array
                                String uploadData = cs.getString(1);
                                // Parses the stored JSON upload list. Each entry is recreated from
                                // its file name alone, and the list is written back as a JSON
                                // array string.
                                PnfTable.UploadEntry[] entries = PnfTable.UploadEntry.getItems(uploadData);
                                List<PnfTable.UploadEntry> entryList = new ArrayList<>();
                                for (PnfTable.UploadEntry entry : entries) {
                                    entryList.add(new PnfTable.UploadEntry(entry.fileName()));
                                }
                                cv.put("uploaddata", PnfTable.UploadEntry.toJsonArray(entryList).toString());
                            }
                            catch(Exception ex) { /* Ignore error for updating upload state */ }

                            // Updates exactly the row read, keyed by its _id.
                            db.update(table, cv, "_id = ?", new String[] { String.valueOf(cs.getLong(0)) });
                        }
                        while(cs.moveToNext());
                    }
                    // The cursor is closed by hand here because it is not opened in a
                    // try-with-resources block.
                    try { cs.close(); } catch(Exception ex) {}

                    continue;
                }

                // Update all other tables
                db.execSQL(String.format(Locale.ENGLISH, "UPDATE %s SET status = %d, statustext = \"\", retryCounter = 1, retryTime = %d WHERE status = -1", table, STATUS_NEW.toDB(), newRetryTime));
            }
            catch(Exception ex)
            {
                // One table's failure is logged and the loop moves on to the next table.
                Logger.get().e(TAG, "upgradeQueuesByRetryColumns() - updateRows failed on " + table, ex);
            }
        }
    }

    /**
     * Inserts all rows into one table inside a single transaction, so either every row is written
     * or none are. Inside onUpgrade this is a nested transaction; ending it without success also
     * marks the enclosing upgrade transaction for rollback.
     */
    private void insertData(@NonNull SQLiteDatabase db, @NonNull String table, @NonNull List<ContentValues> rows)
    {
        try
        {
            // Started inside the try, so the finally below ends it on both paths.
            db.beginTransaction();
            for(ContentValues pair: rows) {
                // insertOrThrow raises on any constraint violation, such as a NOT NULL column
                // missing from a row or a duplicate key, instead of returning -1.
                db.insertOrThrow(table, null, pair);
            }
            // The check avoids building the log string when logging is off.
            if(Logger.get().isEnabled()) {
                Logger.get().d(TAG, "insertData() Inserted " + rows.size() + " rows into " + table);
            }
            // Reached only after every row was inserted; without this call endTransaction rolls
            // the batch back.
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            // Logged at this level, then rethrown so the caller's catch also sees the failure.
            Logger.get().a(TAG, "insertData() " + table, ex);
            throw ex;
        }
        finally { db.endTransaction(); }
    }

    /**
     * Rebuilds the download table in the current layout and keeps its rows. updatetime and
     * downloadedfilesize are reset to 0. A read failure is only logged; the table is still dropped
     * and recreated with whatever rows were read before the failure.
     */
    private void upgradeDownloadTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        // SELECT * with lookups by name means the old table's column order does not matter, but
        // each named column must exist or getColumnIndexOrThrow throws.
        try(Cursor cursor = db.rawQuery( "SELECT * FROM download;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    DownloadTable item  = new DownloadTable();

                    item.InsertTime       = cursor.getLong( cursor.getColumnIndexOrThrow( "inserttime" ) );
                    item.Title            = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );
                    item.Description      = cursor.getString( cursor.getColumnIndexOrThrow( "description" ) );
                    item.Url              = cursor.getString( cursor.getColumnIndexOrThrow( "url" ) );
                    item.FileName         = cursor.getString( cursor.getColumnIndexOrThrow( "filename" ) );

                    // Read as int; a stored size above the int range does not fit the value read
                    // here.
                    item.FileSize         = cursor.getInt( cursor.getColumnIndexOrThrow( "filesize" ) );
                    item.Status           = cursor.getShort( cursor.getColumnIndexOrThrow( "status" ) );
                    item.Reason           = cursor.getShort( cursor.getColumnIndexOrThrow( "reason" ) );
                    item.ReasonMessage    = cursor.getString( cursor.getColumnIndexOrThrow( "reasonmessage" ) );
                    // Only a stored 1 means hidden; any other number, including 2, reads as
                    // visible.
                    item.IsHidden         = cursor.getInt( cursor.getColumnIndexOrThrow( "ishidden" ) ) == 1;

                    item.MediaId          = cursor.getInt( cursor.getColumnIndexOrThrow( "mediaid" ) );
                    item.MediaType        = cursor.getShort( cursor.getColumnIndexOrThrow( "mediatype" ) );
                    item.LastShown        = cursor.getLong( cursor.getColumnIndexOrThrow( "lastshown" ) );

                    // Reset rather than copied, so every migrated download starts with no update
                    // time and no downloaded bytes.
                    item.UpdateTime       = 0L;
                    item.DownloadedFileSize = 0;

                    // prepareItem turns the filled item into the ContentValues row that insertData
                    // writes.
                    list.add( item.prepareItem() );
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "upgradeDownloadTable()", ex);
        }

        try
        {
            // The drop comes after the read, so the rows are already held in memory when the table
            // disappears.
            db.execSQL("DROP TABLE IF EXISTS download;");
            // Right after the drop, create-if-not-exists always creates the new table.
            db.execSQL("create table if not exists download (_id integer primary key autoincrement, inserttime integer not null, updatetime integer not null, title text not null, description text not null, url text not null, filename text not null, filesize integer not null, downloadedfilesize integer not null, status integer not null, reason integer not null, reasonmessage text not null, ishidden integer not null, mediaid integer not null, mediatype integer not null, lastshown integer not null );");

            // Restore data
            if(!list.isEmpty()) {
                // Restored in one transaction, so a single bad row rolls back all restored
                // downloads.
                insertData(db, "download", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "upgradeDownloadTable()", ex);
        }
    }

    /**
     * Adds title, sourcetype and sourceid to the inventory queue and fills them for existing rows.
     * All statements share one try, so if the first ALTER fails because title already exists, none
     * of the later statements run.
     */
    private void upgradeInventoryQueueTable( @NonNull SQLiteDatabase db )
    {
        try {
            // Add columns
            db.execSQL( "ALTER TABLE inventoryqueue ADD COLUMN title TEXT" );
            db.execSQL( "ALTER TABLE inventoryqueue ADD COLUMN sourcetype INTEGER" );
            db.execSQL( "ALTER TABLE inventoryqueue ADD COLUMN sourceid INTEGER" );

            // Fill with default values
            db.execSQL( "UPDATE inventoryqueue SET title = ''" );
            // Every existing row is tagged with the inventory form source type.
            db.execSQL( "UPDATE inventoryqueue SET sourcetype = " + FormSrcType.INVENTORY.toDB() );
            // Existing rows get source id 0.
            db.execSQL( "UPDATE inventoryqueue SET sourceid = 0 " );
        } catch( Exception e ) {
            Logger.get().a( TAG, "upgradeInventoryQueueTable()", e );
        }
    }

    /**
     * Adds an inventory TEXT column to the tour, destination and shipment tables and sets it to an
     * empty JSON array, so later readers can parse the column without a null check. The first
     * failing statement skips the rest.
     */
    private void upgradeOrderTables( @NonNull SQLiteDatabase pDB )
    {
        try {
            // A tour table missing on a given device makes this first statement throw and skips
            // all six statements.
            pDB.execSQL( "ALTER TABLE tour ADD COLUMN inventory TEXT " );
            pDB.execSQL( "ALTER TABLE destination ADD COLUMN inventory TEXT " );
            pDB.execSQL( "ALTER TABLE shipment ADD COLUMN inventory TEXT " );

            // '[]' is an empty JSON array, so each existing row starts with no inventory entries.
            pDB.execSQL( "UPDATE tour SET inventory = '[]'" );
            pDB.execSQL( "UPDATE destination SET inventory = '[]'" );
            pDB.execSQL( "UPDATE shipment SET inventory = '[]'" );
        } catch( Exception e ) {
            Logger.get().a( TAG, "upgradeOrderTables()", e );
        }
    }

    /**
     * Moves the old message queue into responsequeue. Only rows with state below 100 are carried
     * over; the rest disappear with the dropped table. Each row's pna text is wrapped in a JSON
     * object as the response payload.
     */
    private void migrateMessageQueue( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM messagequeue WHERE state < 100;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    // Splits on a literal '|'. Java's split drops trailing empty strings, so a
                    // value without any '|' yields one element, and index [1] below then throws
                    // and ends the read loop.
                    String[] pnaParti = cursor.getString( cursor.getColumnIndexOrThrow( "pna" ) ).split("\\|");
                    // A new counter is drawn for every row, whether or not the message number
                    // field is empty, and it becomes the row's yfcounter.
                    int yfCounter = MessageQueueManager.getNextMsgEnum();
                    // Example: pna "A||C" splits to ["A", "", "C"]; with counter 42 it becomes
                    // "A|42|C". A filled second field is kept unchanged.
                    if(pnaParti[1].isEmpty()) { pnaParti[1] = String.valueOf(yfCounter); } // Fill missing MSGENUM

                    // Create new pna message
                    JSONObject o = new JSONObject();
                    // TextUtils.join restores the '|'-separated form after the possible fill-in.
                    o.put("pna", TextUtils.join("|", pnaParti));

                    // ResponseQueueTable.prepareItem builds the base row from the JSON payload;
                    // the queue columns below are added to it.
                    ContentValues cv = ResponseQueueTable.prepareItem(0, o);

                    // Add some new other fields
                    cv.put( "yfcounter", yfCounter);
                    cv.put( "imei", DeviceIdentification.get().getImei() );

                    cv.put( "inserttime", cursor.getLong( cursor.getColumnIndexOrThrow( "inserttime" ) ) );
                    cv.put( "updatetime", cursor.getLong( cursor.getColumnIndexOrThrow( "updatetime" ) ) );
                    // The old state value carries over unchanged as the new status.
                    cv.put( "status", cursor.getShort( cursor.getColumnIndexOrThrow( "state" ) ) );
                    cv.put( "statustext", "");

                    cv.put( "gpsqueued", cursor.getInt( cursor.getColumnIndexOrThrow( "gpsqueued" ) ) );
                    cv.put( "gpsfix", cursor.getInt( cursor.getColumnIndexOrThrow( "gpsfix" ) ) );
                    cv.put( "gps", cursor.getString( cursor.getColumnIndexOrThrow( "gps" ) ) );

                    // No uploads are attached, so uploaddata is an empty JSON array.
                    cv.put( "uploads", 0 );
                    cv.put( "uploaddata", "[]" );

                    cv.put( "trycounter", cursor.getShort( cursor.getColumnIndexOrThrow( "trycounter" ) ) );

                    // Retry bookkeeping starts at zero for every migrated row.
                    cv.put( "retrycounter", 0 );
                    cv.put( "retrytime", 0 );

                    // Old columns key and keyname become driverkey and drivername.
                    cv.put( "driverkey", cursor.getString( cursor.getColumnIndexOrThrow( "key" ) ) );
                    cv.put( "drivername", cursor.getString( cursor.getColumnIndexOrThrow( "keyname" ) ) );

                    list.add( cv );
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateMessageQueue()", ex);
        }

        try
        {
            // Dropped before the insert; responsequeue was created earlier in the legacy block, so
            // the target table exists.
            db.execSQL("DROP TABLE IF EXISTS messagequeue;");

            if(!list.isEmpty()) {
                // Failed inserts roll back as one batch; the old messagequeue is already gone at
                // that point.
                insertData(db, "responsequeue", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateMessageQueue()", ex);
        }
    }

    /**
     * Rebuilds the fuel card table keeping only _id and title, so the explicit ids from the old
     * table are preserved.
     */
    private void migrateFuelCardTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        // Read failures are only logged; the rebuild below runs with whatever rows were read.
        try(Cursor cursor = db.rawQuery( "SELECT * FROM fuelcard;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    FuelCardTable item = new FuelCardTable();

                    item.Id              = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                    item.Title           = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );

                    list.add(item.prepareItem());
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateFuelCardTable()", ex);
        }

        try
        {
            db.execSQL("DROP TABLE IF EXISTS fuelcard;");
            db.execSQL("create table if not exists fuelcard (_id integer primary key, title text not null );");

            if(!list.isEmpty()) {
                insertData(db, "fuelcard", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateFuelCardTable()", ex);
        }
    }

    /**
     * Rebuilds messagetemplate from _id and title only. The new table declares localized NOT NULL,
     * so the row built by prepareItem must carry a value for it or insertOrThrow rejects the
     * batch.
     */
    private void migrateMessageTemplateTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM messagetemplate;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    MessageTemplateTable item = new MessageTemplateTable();
                    item.Id = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                    item.Title = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );

                    list.add(item.prepareItem());
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateMessageTemplateTable()", ex);
        }

        try
        {
            db.execSQL("DROP TABLE IF EXISTS messagetemplate;");
            // Includes localized, the column that step 37 adds for databases created before it.
            db.execSQL("create table if not exists messagetemplate (_id integer primary key, title text not null, localized text not null );");

            if(!list.isEmpty()) {
                insertData(db, "messagetemplate", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateMessageTemplateTable()", ex);
        }
    }

    /**
     * Converts the custom dialog table. Each row's entries blob holds a Java-serialized list of
     * old CustomDialogEntry objects, which is read back, mapped one by one into CustomDialogTable
     * entries, and stored again through prepareItem. An exception on any row, such as an
     * unreadable blob, ends the read loop; the table is still rebuilt with the rows before it.
     */
    private void migrateCustomDialogTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM customdialog;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    CustomDialogTable item  = new CustomDialogTable();

                    item.Id                 = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                    item.Position           = cursor.getInt( cursor.getColumnIndexOrThrow( "position" ) );
                    item.Title              = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );
                    item.DriverAuthentication = cursor.getInt( cursor.getColumnIndexOrThrow( "driverauthentication" ) ) == 1;

                    // Prepare data
                    ArrayList<CustomDialogTable.CustomDialogEntry> entries = new ArrayList<>();
                    // Deserializing requires the old entry class to be present with a compatible
                    // serialized form; otherwise readObject throws.
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndexOrThrow("entries"))));
                    // Unchecked cast; a blob holding anything other than a list throws
                    // ClassCastException and ends the loop.
                    List<CustomDialogEntry> oldEntries = (ArrayList<CustomDialogEntry>)ois.readObject();
                    ois.close();

                    for(CustomDialogEntry en: oldEntries)
                    {
                        CustomDialogTable.CustomDialogEntry item0 = new CustomDialogTable.CustomDialogEntry();
                        // The old field name is used as it stands; the position value is copied
                        // unchanged.
                        item0.Position = en.Postion;
                        // The old numeric type is mapped through FORM_ELEMENT.get to the new
                        // element type.
                        item0.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.get(en.Type);
                        item0.Mandatory = en.Mandatory;
                        item0.Title = en.Title;
                        // The old list of choices is copied into a String array; an empty list
                        // gives an empty array.
                        item0.Entries = en.Entries.toArray(new String[0]);

                        entries.add(item0);
                    }

                    // Save array in custom dialog table
                    item.Entries = entries.toArray(new CustomDialogTable.CustomDialogEntry[0]);

                    // prepareItem produces the row in the new layout, including the re-serialized
                    // entries.
                    list.add(item.prepareItem());
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateCustomDialogTable()", ex);
        }

        try
        {
            // The composite key in the new table means two old rows with the same _id and position
            // make the restore batch fail.
            db.execSQL("DROP TABLE IF EXISTS customdialog;");
            db.execSQL("create table if not exists customdialog (_id integer not null, position integer not null, title text not null, driverauthentication integer not null, entries blob not null, PRIMARY KEY ( _id, position ) );");

            // Restore data
            if(!list.isEmpty()) {
                insertData(db, "customdialog", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateCustomDialogTable()", ex);
        }
    }

    /**
     * Copies key, value and lastuse but not _id, so the new autoincrement ids are assigned in the
     * order the rows were read.
     */
    private void migrateInputHistoryTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM inputhistory;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    ContentValues cv = new ContentValues();
                    cv.put( "key", cursor.getString( cursor.getColumnIndexOrThrow( "key" ) ) );
                    cv.put( "value", cursor.getString( cursor.getColumnIndexOrThrow( "value" ) ) );
                    cv.put( "lastuse", cursor.getLong( cursor.getColumnIndexOrThrow( "lastuse" ) ) );

                    list.add( cv );
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateInputHistoryTable()", ex);
        }

        try
        {
            db.execSQL("DROP TABLE IF EXISTS inputhistory;");
            db.execSQL("create table if not exists inputhistory (_id integer primary key autoincrement, key text not null, value text not null, lastuse integer not null );");


            if(!list.isEmpty()) {
                insertData(db, "inputhistory", list);
            }
        }
        catch(Exception ex)
        {
            // Logged with an empty message, unlike the other migrate helpers, so only the
            // exception identifies the source.
            Logger.get().a(TAG, "", ex);
        }
    }

    /**
     * Moves rows from the old orderstate table into a new table named orderstatus, copying _id,
     * type, title, action and actionid.
     */
    private void migrateOrderStateTable(@NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM orderstate;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    OrderStatusTable item = new OrderStatusTable();

                    item.Id            = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                    item.Type          = cursor.getShort( cursor.getColumnIndexOrThrow( "type" ) );
                    item.Title         = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );
                    item.Action        = cursor.getShort( cursor.getColumnIndexOrThrow( "action" ) );

                    item.ActionId = cursor.getString( cursor.getColumnIndexOrThrow( "actionid" ) );
                    // A NULL actionid becomes an empty string before prepareItem, so migrated rows
                    // never carry NULL in this column.
                    if(item.ActionId == null) item.ActionId = "";

                    list.add(item.prepareItem());
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateOrderStateTable()", ex);
        }

        try
        {
            // Only orderstate is dropped; an orderstatus table that already exists would be left
            // as is by the create below.
            db.execSQL("DROP TABLE IF EXISTS orderstate;");
            // This layout has no primary key, so rows with the same _id can coexist, for example
            // when they differ in type.
            db.execSQL("create table if not exists orderstatus (_id integer not null, type integer not null, title text not null, action integer not null, actionid text, relation integer, ident text, form text, translations text );");

            if(!list.isEmpty()) {
                insertData(db, "orderstatus", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateOrderStateTable()", ex);
        }
    }

    /**
     * Rebuilds logbook from _id, identifier and title, keeping the explicit ids.
     */
    private void migrateLogbookTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM logbook;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    LogbookTable item = new LogbookTable();

                    item.Id         = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                    item.Identifier = cursor.getString( cursor.getColumnIndexOrThrow( "identifier" ) );
                    item.Title      = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );

                    list.add(item.prepareItem());
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateLogbookTable()", ex);
        }

        try
        {
            db.execSQL("DROP TABLE IF EXISTS logbook;");
            db.execSQL("create table if not exists logbook (_id integer primary key, identifier text not null, title text not null );");

            if(!list.isEmpty()) {
                insertData(db, "logbook", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateLogbookTable()", ex);
        }
    }

    /**
     * Rebuilds worktime from _id, key, type and title.
     */
    private void migrateWorkTimeTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM worktime;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    WorktimeTable item = new WorktimeTable();

                    item.Id         = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                    item.Key        = cursor.getString( cursor.getColumnIndexOrThrow( "key" ) );
                    // type is read as a short, so only values within the short range are carried
                    // over unchanged.
                    item.Type       = cursor.getShort( cursor.getColumnIndexOrThrow( "type" ) );
                    item.Title      = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );

                    list.add(item.prepareItem());
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateWorkTimeTable()", ex);
        }

        try
        {
            db.execSQL("DROP TABLE IF EXISTS worktime;");
            db.execSQL("create table if not exists worktime (_id integer primary key, key text not null, type integer not null, title text not null );");

            if(!list.isEmpty()) {
                insertData(db, "worktime", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateWorkTimeTable()", ex);
        }
    }

    /**
     * No rows are kept; any stored update entries are discarded and the table starts empty.
     */
    private void migrateUpdateTable(@NonNull SQLiteDatabase db)
    {
        try
        {
            db.execSQL("DROP TABLE IF EXISTS 'update';");
            db.execSQL("create table if not exists 'update' (_id integer primary key autoincrement, packagename text not null, versioncode integer not null, versionname text not null, file text not null, filesize integer, source integer not null);");
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateUpdateTable()", ex);
        }
    }

    /**
     * Removes a table named downloads, plural. An existing download table is not replaced, because
     * the create below uses if not exists, so its rows and layout stay as they were.
     */
    private void migrateDownloadTable( @NonNull SQLiteDatabase db )
    {
        try
        {
            db.execSQL( "DROP TABLE IF EXISTS downloads;" );
            db.execSQL( "create table if not exists download (_id integer primary key autoincrement, inserttime integer not null, updatetime integer not null, title text not null, description text not null, url text not null, filename text not null, filesize integer not null, downloadedfilesize integer not null, status integer not null, reason integer not null, reasonmessage text not null, ishidden integer not null, mediaid integer not null, mediatype integer not null, lastshown integer not null );" );
        }
        catch( Exception ex )
        {
            Logger.get().a( TAG, "migrateDownloadTable()", ex );
        }
    }

    /**
     * Splits the old orders and tourdata tables into tour, destination and shipment rows. Orders
     * of type 20 become tours whose children come from tourdata; orders of type 10 become a
     * generated tour with one destination and one shipment; any other type is skipped. The first
     * exception ends the whole scan, and the lists keep what was built so far.
     */
    private void migrateOrdersTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> listTour = new ArrayList<>();
        ArrayList<ContentValues> listDestination = new ArrayList<>();
        ArrayList<ContentValues> listShipment = new ArrayList<>();

        // Needed to load the localized status strings below.
        Context context = YellowFleetApp.getAppContext();

        // The three cursors are declared outside the try so the finally block can close them;
        // cursorDest and cursorDialog are reassigned on each query.
        Cursor cursorTour = null;
        Cursor cursorDest = null;
        Cursor cursorDialog = null;
        try
        {
            // Each order row is handled by its type; tours also trigger child queries on tourdata
            // and customdialog.
            cursorTour = db.rawQuery( "SELECT * FROM orders;", null );
            if(cursorTour.moveToFirst())
            {
                do
                {
                    // Check order type
                    if(cursorTour.getInt( cursorTour.getColumnIndexOrThrow( "type" ) ) == 20) // Tour
                    {
                        TourTable item = new TourTable();

                        // Tours imported from orders get creator code 10, while the generated
                        // single-order tours below get 30.
                        item.CreatedBy      = 10;
                        item.PortalId       = cursorTour.getInt( cursorTour.getColumnIndexOrThrow( "_id" ) );
                        // createdon is copied as stored; no unit conversion takes place.
                        item.CreatedOn      = cursorTour.getLong( cursorTour.getColumnIndexOrThrow( "createdon" ) );

                        item.Description    = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "content" ) );

                        // State stuff
                        short state = cursorTour.getShort( cursorTour.getColumnIndexOrThrow( "state" ) );
                        // Tour mapping: 0x0A gives 10, 0x14 gives 20, 0x1E gives 40, 0x28 gives
                        // 50, 0x32 gives 60, and any other value gives 30 with the stored state
                        // text. Example: a tour in state 0x28 (40) becomes status 50.
                        switch(state)
                        {
                            case 0x0A: // New tour
                                item.Status = 10;
                                // The German resource is used whatever the device language is, so
                                // all migrated status texts are German.
                                item.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.status_new, context);
                                break;

                            case 0x14: // Read tour
                                item.Status = 20;
                                // A NULL statetext becomes empty, and the next line replaces an
                                // empty text with the German read string, so a custom text
                                // survives only when it is not empty.
                                item.StatusText = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) ) == null ? "" : cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) );
                                item.StatusText = item.StatusText.isEmpty() ? Language.getLocaleStringResource(Locale.GERMAN, R.string.read, context) : item.StatusText;
                                break;

                            case 0x1E: // Active tour
                                item.Status = 40;
                                item.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.active, context);
                                break;

                            case 0x28: // Deleted tour
                                item.Status = 50;
                                item.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.deleted, context);
                                break;

                            case 0x32: // Done tour
                                item.Status = 60;
                                item.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.done_status, context);
                                break;

                            default: // Other status
                                item.Status = 30;
                                item.StatusText = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) ) == null ? "" : cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) );
                                break;
                        }

                        // Read if status is beyond new
                        item.Read           = item.Status > 10;
                        // number is copied as stored.
                        item.Number         = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "number" ) );

                        // Build tour:dialog
                        cursorDialog = db.rawQuery( "SELECT * FROM customdialog WHERE _id = ?;", new String[] { String.valueOf(cursorTour.getInt( cursorTour.getColumnIndexOrThrow( "form" ) )) } );
                        // Only the first row of the dialog query is used; no match gives an empty
                        // dialog array instead of null.
                        item.Dialogs = (cursorDialog.moveToFirst()) ? new CustomDialogTable[] { CustomDialogTable.getItem( cursorDialog ) } : new CustomDialogTable[0];

                        // The tour row is queued before its children are read, so a later failure
                        // in the children still leaves this tour in the list.
                        listTour.add(item.prepareItem());

                        // Build destinations
                        cursorDest = db.rawQuery("SELECT * FROM tourdata WHERE reference = '" + item.PortalId + "' OR reference LIKE '" + item.PortalId + "^%';", null);
                        // The query matches tourdata references equal to the tour's portal id or
                        // starting with it followed by '^'. Type 10 rows become destinations, type 20 rows
                        // become shipments, and any other type is skipped.
                        if(cursorDest.moveToFirst())
                        {
                            do
                            {
                                // Type 10 tourdata rows become destinations pointing at the tour's
                                // portal id.
                                if (cursorDest.getInt(cursorDest.getColumnIndexOrThrow("type")) == 10) // Destination
                                {
                                    DestinationTable destination = new DestinationTable();

                                    // Ties the destination to its parent tour through the tour's
                                    // portal id.
                                    destination.Reference = item.PortalId;
                                    destination.CreatedBy = 10;
                                    destination.PortalId = cursorDest.getInt(cursorDest.getColumnIndexOrThrow("_id"));
                                    destination.CreatedOn = cursorDest.getLong(cursorDest.getColumnIndexOrThrow("createdon"));

                                    // State
                                    state = cursorDest.getShort(cursorDest.getColumnIndexOrThrow("state"));
                                    // The destination mapping differs from the tour one: 0x1E
                                    // gives 50 and 0x28 gives 60, and there is no 0x32 case.
                                    // Example: a destination in state 0x28 becomes status 60,
                                    // while a tour in the same state becomes 50.
                                    switch (state) {
                                        case 0x0A: // New destination
                                            destination.Status = 10;
                                            destination.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.status_new, context);
                                            break;

                                        case 0x14:// Read destination
                                            destination.Status = 20;
                                            destination.StatusText = cursorDest.getString(cursorDest.getColumnIndexOrThrow("statetext")) == null ? "" : cursorDest.getString(cursorDest.getColumnIndexOrThrow("statetext"));
                                            destination.StatusText = destination.StatusText.isEmpty() ? Language.getLocaleStringResource(Locale.GERMAN, R.string.read, context) : destination.StatusText;
                                            break;

                                        case 0x1E: // Deleted destination
                                            destination.Status = 50;
                                            destination.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.deleted, context);
                                            break;

                                        case 0x28: // Done destination
                                            destination.Status = 60;
                                            destination.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.done_status, context);
                                            break;

                                        default: // Other status
                                            destination.Status = 30;
                                            destination.StatusText = cursorDest.getString(cursorDest.getColumnIndexOrThrow("statetext")) == null ? "" : cursorDest.getString(cursorDest.getColumnIndexOrThrow("statetext"));
                                            break;

                                    }

                                    // Read if status is beyond new
                                    destination.Read = destination.Status > 10;
                                    // sortid is read as a float, so fractional ordering values are
                                    // preserved.
                                    destination.SortOrder = cursorDest.getFloat(cursorDest.getColumnIndexOrThrow("sortid"));

                                    destination.Number = cursorDest.getString(cursorDest.getColumnIndexOrThrow("number"));
                                    destination.Description = cursorDest.getString(cursorDest.getColumnIndexOrThrow("description"));

                                    // Coordinates are copied as stored doubles.
                                    destination.Lat = cursorDest.getDouble(cursorDest.getColumnIndexOrThrow("lat"));
                                    destination.Lon = cursorDest.getDouble(cursorDest.getColumnIndexOrThrow("lon"));

                                    // Build form
                                    cursorDialog = db.rawQuery("SELECT * FROM customdialog WHERE _id = ?;", new String[]{String.valueOf(cursorDest.getInt(cursorDest.getColumnIndexOrThrow("form")))});
                                    // As for tours, only the first dialog row is attached and a
                                    // missing form gives an empty array.
                                    destination.Dialogs = (cursorDialog.moveToFirst()) ? new CustomDialogTable[]{CustomDialogTable.getItem(cursorDialog)} : new CustomDialogTable[0];

                                    listDestination.add(destination.prepareItem());
                                }
                                else if(cursorDest.getInt(cursorDest.getColumnIndexOrThrow("type")) == 20) // Shipment
                                {
                                    ShipmentTable shipment = new ShipmentTable();
                                    // The shipment's reference is the number after the first '^'
                                    // in the tourdata reference. Example: "123^456" gives 456. A
                                    // reference without '^' or with a non-numeric part throws,
                                    // which ends the whole scan.
                                    shipment.Reference      = Long.parseLong(cursorDest.getString(cursorDest.getColumnIndexOrThrow("reference")).split("\\^")[1]);
                                    shipment.CreatedBy      = 10;
                                    shipment.PortalId       = cursorDest.getInt( cursorDest.getColumnIndexOrThrow( "_id" ) );
                                    shipment.CreatedOn      = cursorDest.getLong( cursorDest.getColumnIndexOrThrow( "createdon" ) );

                                    // State
                                    state = cursorDest.getShort(cursorDest.getColumnIndexOrThrow("state"));
                                    switch (state) {
                                        case 0x0A: // New shipment
                                            shipment.Status = 10;
                                            shipment.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.status_new, context);
                                            break;

                                        case 0x14: // Read shipment
                                            shipment.Status = 20;
                                            shipment.StatusText = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "statetext" ) ) == null ? "" : cursorDest.getString( cursorDest.getColumnIndexOrThrow( "statetext" ) );
                                            shipment.StatusText = shipment.StatusText.isEmpty() ? Language.getLocaleStringResource(Locale.GERMAN, R.string.read, context) : shipment.StatusText;
                                            break;

                                        case 0x1E: // Deleted
                                            shipment.Status = 50;
                                            shipment.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.deleted, context);
                                            break;

                                        case 0x28: // Done
                                            shipment.Status = 60;
                                            shipment.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.done_status, context);
                                            break;

                                        default: // Other status
                                            shipment.Status = 30;
                                            shipment.StatusText = cursorDest.getString(cursorDest.getColumnIndexOrThrow("statetext")) == null ? "" : cursorDest.getString(cursorDest.getColumnIndexOrThrow("statetext"));
                                            break;
                                    }

                                    // Read if status is beyond new
                                    shipment.Read = shipment.Status > 10;
                                    shipment.SortOrder = cursorDest.getFloat( cursorDest.getColumnIndexOrThrow( "sortid" ) );

                                    shipment.Number         = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "number" ) );
                                    shipment.Description    = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "description" ) );

                                    shipment.Name1 = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "name1" ) );
                                    shipment.Name2 = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "name2" ) );

                                    shipment.Contact = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "contact" ) );

                                    shipment.Street         = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "street" ) );
                                    shipment.HouseNumber    = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "housenumber" ) );
                                    shipment.ZipCode        = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "zipcode" ) );
                                    shipment.City           = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "town" ) );
                                    shipment.Country        = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "country" ) );

                                    // Stored action 1 becomes 20; any other value becomes 10.
                                    shipment.Action = cursorDest.getShort( cursorDest.getColumnIndexOrThrow( "action" ) ) == 1 ? (short) 20 : (short) 10;
                                    // The package count is read as a float and stored in
                                    // packagecount.
                                    shipment.PackageCount = cursorDest.getFloat( cursorDest.getColumnIndexOrThrow( "package" ) );

                                    shipment.Unit = cursorDest.getString( cursorDest.getColumnIndexOrThrow( "unit" ) );

                                    // Delivery window bounds are copied from deliveryof and
                                    // deliveryto unchanged.
                                    shipment.DeliveryDateFrom = cursorDest.getLong( cursorDest.getColumnIndexOrThrow( "deliveryof" ) );
                                    shipment.DeliveryDateTo = cursorDest.getLong( cursorDest.getColumnIndexOrThrow( "deliveryto" ) );

                                    // Build form
                                    cursorDialog = db.rawQuery( "SELECT * FROM customdialog WHERE _id = ?;", new String[] { String.valueOf(cursorDest.getInt( cursorDest.getColumnIndexOrThrow( "form" ) )) } );
                                    // Only the first dialog row is used, as for tours and
                                    // destinations.
                                    shipment.Dialogs = (cursorDialog.moveToFirst()) ? new CustomDialogTable[] { CustomDialogTable.getItem( cursorDialog ) } : new CustomDialogTable[0];

                                    listShipment.add(shipment.prepareItem());
                                }

                            }
                            while(cursorDest.moveToNext());
                        }
                    }
                    else if( cursorTour.getInt( cursorTour.getColumnIndexOrThrow( "type" ) ) == 10 ) // Single order, not tour
                    {
                        // A single order gets a generated tour, destination and shipment chain,
                        // linked through generated portal ids.
                        TourTable tour = new TourTable();

                        // The portal id is the current epoch seconds as text followed by the text
                        // of RandomUtils.getRandomNumber(4, false), parsed as a long. Example:
                        // seconds 1000 and a result of 42 give 100042.
                        tour.PortalId      = Long.parseLong( "" + (System.currentTimeMillis() / 1000) + RandomUtils.getRandomNumber(4, false));
                        // Creator code 30 is used for every generated row, as opposed to 10 for
                        // imported tours.
                        tour.CreatedBy     = 30;

                        tour.CreatedOn     = cursorTour.getLong( cursorTour.getColumnIndexOrThrow( "createdon" ) );

                        // State
                        short state = cursorTour.getShort( cursorTour.getColumnIndexOrThrow( "state" ) );
                        // Same state mapping as for tours, including 0x1E to 40 and 0x32 to 60.
                        switch(state)
                        {
                            case 0x0A: // New order
                                tour.Status = 10;
                                tour.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.status_new, context);
                                break;

                            case 0x14: // Read order
                                tour.Status = 20;
                                // Here a NULL statetext falls back to the read string in the app's
                                // current locale rather than German, and an empty text is kept as
                                // it is.
                                tour.StatusText = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) ) == null ? context.getString(R.string.read) : cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) );
                                break;

                            case 0x1E: // Active order
                                tour.Status = 40;
                                tour.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.active, context);
                                break;

                            case 0x28: // Deleted order
                                tour.Status = 50;
                                tour.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.deleted, context);
                                break;

                            case 0x32: // Done order
                                tour.Status = 60;
                                tour.StatusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.done_status, context);
                                break;

                            default: // Other status
                                tour.Status = 30;
                                tour.StatusText = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) ) == null ? "" : cursorTour.getString( cursorTour.getColumnIndexOrThrow( "statetext" ) );
                                break;
                        }

                        // Read if status is beyond new
                        tour.Read = tour.Status > 10;
                        // The order's number is reused by the generated destination and shipment
                        // below.
                        tour.Number = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "number" ) );

                        // Single destination of the generated tour
                        DestinationTable destination = new DestinationTable();
                        // The destination points at the generated tour, and the shipment below
                        // points at the destination's generated portal id.
                        destination.Reference = tour.PortalId;
                        // Generated the same way as the tour id; both draw from the same clock
                        // second, so they differ only when the random suffix differs.
                        destination.PortalId = Long.parseLong( "" + (System.currentTimeMillis() / 1000) + RandomUtils.getRandomNumber(4, false));
                        destination.CreatedBy = 30;
                        destination.CreatedOn = tour.CreatedOn;
                        // The destination and the shipment copy the tour's status, text and read
                        // flag, so all three levels start in the same state.
                        destination.Status = tour.Status;
                        destination.StatusText = tour.StatusText;
                        destination.Read = tour.Status > 10;
                        // Sort order 1.0, since the generated tour has only one destination and
                        // one shipment.
                        destination.SortOrder = 1.0F;
                        destination.Number = tour.Number;
                        // The order's own coordinates become the destination's.
                        destination.Lat = cursorTour.getDouble( cursorTour.getColumnIndexOrThrow( "lat" ) );
                        destination.Lon = cursorTour.getDouble( cursorTour.getColumnIndexOrThrow( "lon" ) );

                        // Build form
                        cursorDialog = db.rawQuery( "SELECT * FROM customdialog WHERE _id = ?;", new String[] { String.valueOf(cursorTour.getInt( cursorTour.getColumnIndexOrThrow( "form" ) )) } );

                        // Single shipment of the generated destination
                        ShipmentTable shipment = new ShipmentTable();
                        shipment.Reference      = destination.PortalId;
                        shipment.PortalId       = Long.parseLong( "" + (System.currentTimeMillis() / 1000) + RandomUtils.getRandomNumber(4, false));
                        shipment.CreatedBy      = 30;
                        shipment.CreatedOn      = destination.CreatedOn;
                        shipment.Status         = destination.Status;
                        shipment.StatusText     = destination.StatusText;
                        shipment.Read           = tour.Status > 10;
                        shipment.SortOrder      = 1.0F;
                        // Action 0, unlike the 10 or 20 used for imported shipments.
                        shipment.Action         = 0;
                        shipment.Number         = destination.Number;
                        // The order's content becomes the shipment description; the generated tour
                        // and destination get no description here.
                        shipment.Description    = cursorTour.getString( cursorTour.getColumnIndexOrThrow( "content" ) );
                        // The order's form is attached to the shipment only; the generated tour
                        // and destination get no dialogs.
                        shipment.Dialogs = (cursorDialog.moveToFirst()) ? new CustomDialogTable[] { CustomDialogTable.getItem( cursorDialog ) } : new CustomDialogTable[0];

                        // All three rows are queued together after they are built, so a failure
                        // while building leaves none of them in the lists.
                        listTour.add(tour.prepareItem());
                        listDestination.add(destination.prepareItem());
                        listShipment.add(shipment.prepareItem());
                    }
                }
                while(cursorTour.moveToNext());
            }
        }
        catch(Exception ex) {
            // Logged only; the drops and inserts below still run with the rows collected so far.
            Logger.get().a(TAG, "migrateOrdersTable()", ex);
        }
        finally {
            // Each close has its own try, so a failing close does not stop the other cursors from
            // being closed.
            if(cursorTour != null) try { cursorTour.close(); } catch(Exception ex) {}
            if(cursorDest != null) try { cursorDest.close(); } catch(Exception ex) {}
            if(cursorDialog != null) try { cursorDialog.close(); } catch(Exception ex) {}
        }

        try
        {
            // Delete old tables
            db.execSQL("DROP TABLE IF EXISTS orders;");
            // Both old tables are dropped after the read, whether or not the read succeeded.
            db.execSQL("DROP TABLE IF EXISTS tourdata;");

            // Create new tables
            db.execSQL("create table if not exists tour (_id integer primary key autoincrement, createdby integer not null, createdon integer not null, receivedon integer not null, updatetime integer not null, status integer not null, statustext text not null,    read integer not null, portalid integer not null, number text not null, description text not null, mode integer, files text not null, dialog text not null, inventory text not null,  workflow integer not null, workflowstep integer, workflowlaststep integer );");
            // The destination layout already includes trailers and trailercheckresult, which steps
            // 32 and 38 add for older layouts.
            db.execSQL("create table if not exists destination (_id integer primary key autoincrement, createdby integer not null, createdon integer not null, receivedon integer not null, updatetime integer not null, status integer not null, statustext text not null,    read integer not null, portalid integer not null, reference integer not null, sortorder integer not null, number text not null, description text not null, lat real not null, lon real not null, trailers text, trailercheckresult integer not null, files text not null, dialog text not null, inventory text not null,  workflow integer not null, workflowstep integer, workflowlaststep integer );");
            // The shipment layout declares many NOT NULL text columns, such as contactphone and
            // actiontext, that the migration never assigns, so prepareItem must supply them or
            // insertOrThrow rejects the batch.
            db.execSQL("create table if not exists shipment (_id integer primary key autoincrement, createdby integer not null, createdon integer not null, receivedon integer not null, updatetime integer not null, status integer not null, statustext text not null,    read integer not null, portalid integer not null, reference integer not null, sortorder integer not null, number text not null, description text not null, action integer not null, actiontext text not null, packagecount real not null, unit text not null, name1 text not null, name2 text not null, contact text not null, contactphone text not null, contactemail text not null, street text not null, housenumber text not null, zipcode text not null, city text not null, country text not null, deliverydatefrom integer not null, deliverydateto integer not null, files text not null, dialog text not null, inventory text not null,  workflow integer not null, workflowstep integer, workflowlaststep integer );");

            // Insert only if data are present
            if(!listTour.isEmpty() || !listDestination.isEmpty() || !listShipment.isEmpty())
            {
                // The three inserts run as separate transactions in this order; if one throws, the
                // ones after it are skipped and already committed tables keep their rows. An empty
                // list commits nothing.
                insertData(db, "tour", listTour);
                insertData(db, "destination", listDestination);
                insertData(db, "shipment", listShipment);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateOrdersTable()", ex);
        }
    }

    /**
     * Turns each row of the old messages table into a row of the new messagequeue, marked complete
     * with empty upload data and a default GPS point. The driver fields come from the current
     * Driver singleton, not from the old row.
     */
    private void migrateMessagesTable( @NonNull SQLiteDatabase db )
    {
        ArrayList<ContentValues> list = new ArrayList<>();
        try(Cursor cursor = db.rawQuery( "SELECT * FROM messages;", null ))
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    MessageQueueTable item = new MessageQueueTable();

                    item.MessageId = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                    // Thread id 0 and source code 20 are fixed for every migrated message.
                    item.ThreadId = 0;
                    item.Source = 20;

                    item.CreatedOn = cursor.getLong( cursor.getColumnIndexOrThrow( "createdon" ) );
                    item.Sender = "";
                    item.Message = cursor.getString( cursor.getColumnIndexOrThrow( "content" ) );
                    // A stored state of 20 or more counts as read; anything lower, including 0 and
                    // 10, stays unread.
                    item.Read = cursor.getInt( cursor.getColumnIndexOrThrow( "state" ) ) >= 20;

                    // Migrated messages carry no response options.
                    item.Responses = new String[0];

                    // Prepare item and insert customer app queue fields
                    ContentValues cv = item.prepareItem();

                    // A new counter is drawn per message, the same way as in migrateMessageQueue.
                    cv.put( "yfcounter", MessageQueueManager.getNextMsgEnum() );
                    cv.put( "imei", DeviceIdentification.get().getImei() );

                    // The original creation time doubles as the insert time, so migrated messages
                    // keep their chronological order.
                    cv.put( "inserttime", item.CreatedOn );
                    cv.put( "updatetime", 0 );
                    // Migrated messages are stored as complete rather than waiting for upload.
                    cv.put( "status", MSG_STATE.STATUS_COMPLETE.toDB() );
                    cv.put( "statustext", "");

                    cv.put( "gpsqueued", 0 );
                    cv.put( "gpsfix", 0 );
                    // A default GpsPoint gives the GPS string stored for every migrated row.
                    cv.put( "gps", new GpsPoint().toGpsString() );

                    cv.put( "uploads", 0 );
                    cv.put( "uploaddata", "[]" );

                    cv.put( "trycounter", 0 );

                    cv.put( "retrycounter", 0 );
                    cv.put( "retrytime", 0 );

                    // The driver current at migration time is written to every migrated message.
                    cv.put( "driverkey", Driver.get().getKey() );
                    cv.put( "drivername", Driver.get().getName() );

                    // Add database table row
                    list.add( cv );
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "migrateMessagesTable()", ex);
        }

        try
        {
            // messages is dropped and messagequeue created fresh; migrateMessageQueue must already
            // have emptied and dropped the old messagequeue.
            db.execSQL("DROP TABLE IF EXISTS messages;");
            // The new messagequeue already has the retry and imei columns, so steps 16 and 18 only
            // log failures for it.
            db.execSQL("create table if not exists messagequeue (_id integer primary key autoincrement, yfcounter integer not null, imei text not null, inserttime integer not null, updatetime integer not null, status integer not null, statustext text not null, gpsqueued integer not null, gpsfix integer not null, gps text not null, uploads integer not null, uploaddata String not null, trycounter integer not null, retrycounter integer not null, retrytime integer not null, driverkey text not null, drivername text not null, messageid integer not null, threadid integer not null, source integer not null, createdon integer not null, sender text not null, message text not null, read integer not null, responses text not null, files text not null );");

            if(!list.isEmpty()) {
                insertData(db, "messagequeue", list);
            }
        }
        catch(Exception ex)
        {
            Logger.get().a(TAG, "migrateMessagesTable()", ex);
        }
    }

    /**
     * Adds translations and ident to orderstatus if missing, then stores each status title as a
     * one-element German translation list and normalizes actionid and ident. Called by step 25.
     */
    public void migrateOrderStatusToMultiLanguage( @NonNull SQLiteDatabase pDatabase ) {

        Cursor cursor = null;

        Logger.get().d( TAG, "migrateStatusTable()" );

        try {
            // This transaction sits inside the one SQLiteOpenHelper opens for onUpgrade. It is
            // always marked successful, since an unmarked nested one rolls back the whole upgrade.
            pDatabase.beginTransaction();

            cursor = pDatabase.rawQuery( String.format( "PRAGMA table_info( '%s' )", "orderstatus" ), null );
            // On a fresh cursor moveToNext moves to the first row.
            cursor.moveToNext();

            boolean isTranslationsExist = false;
            do {
                String name = cursor.getString(1);
                if( name.equals("translations")) {
                    isTranslationsExist = true;
                    break;
                }
            } while( cursor.moveToNext() );

            // Both columns are added only when translations is missing; tables rebuilt by step 24
            // already have both, so nothing is altered.
            if( !isTranslationsExist ) {
                pDatabase.execSQL( String.format("ALTER TABLE %s ADD COLUMN %s TEXT ''", "orderstatus", "translations") );
                pDatabase.execSQL( String.format("ALTER TABLE %s ADD COLUMN %s TEXT ''", "orderstatus", "ident") );
            }


            // Reads every status row after the schema check, so the new columns exist when the
            // updates run.
            cursor = pDatabase.rawQuery( "SELECT * FROM orderstatus;", null );
            if( cursor.moveToFirst() ) {
                do {
                    int id  = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    short type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    // actionid as stored; the empty check below turns an empty value into "0".
                    String actionId  = cursor.getString( cursor.getColumnIndexOrThrow( "actionid" ) );

                    JSONArray translations = new JSONArray();
                    JSONObject translation = new JSONObject();
                    // Example: title "Geladen" gives [{"l":"de","t":"Geladen"}] in the
                    // translations column.
                    translation.put("l", "de");
                    translation.put("t", title);
                    translations.put(translation);

                    ContentValues cv = new ContentValues();
                    cv.put( "translations", translations.toString());
                    // Example: an empty actionid is stored as "0", and "17" stays "17".
                    if( actionId.isEmpty() ) { actionId = "0"; }
                    cv.put( "actionid", actionId );
                    // Every row gets an empty ident.
                    cv.put( "ident", "" );

                    // Matching on both _id and type keeps rows that share an _id but differ in
                    // type from overwriting each other's translations.
                    pDatabase.update( "orderstatus", cv, "_id = ? AND type = ? ", new String[]{String.valueOf(id), String.valueOf(type) } );

                }while( cursor.moveToNext() );
            }
        }
        catch( JSONException e ) {
            // Only JSON errors are handled here. Row updates made before the error are kept.
            Logger.get().a( TAG, "migrateMessagesTable()", e );
        } finally {
            // The transaction is always marked successful and ended, even when an exception other
            // than a JSONException leaves the method.
            pDatabase.setTransactionSuccessful();
            // Ends the nested transaction; because it was marked successful above, its changes
            // become part of the enclosing upgrade transaction.
            pDatabase.endTransaction();
            if( cursor != null ) {
                try {
                    // Close failures are swallowed so they cannot mask the original outcome.
                    cursor.close();
                } catch( Exception e ) {
                }
            }
        }

        // Reached only when no exception other than a JSONException left the method.
        Logger.get().d( TAG, "migrateStatusTable() - done" );
    }

    /**
     * Creates the error blacklist table on demand, outside any upgrade step. getWritableDatabase
     * opens the file first, which runs onCreate or onUpgrade if needed; any failure, including one
     * from that open, is swallowed.
     */
    public void createErrorBlackListTable() {

        try {
            // Create-if-not-exists makes repeated calls harmless when the table is already there.
            getWritableDatabase().execSQL("create table if not exists errorblacklist (_id integer primary key autoincrement,errornumber integer not null );");
        } catch (Exception e) {
            // Ignore errors
        }
    }
}
