/*
 * Keeps one module's local SQLite tables in step with JSON sent by a server, and records that
 * module's sync state in the default SharedPreferences under keys built from the module
 * identifier. The constructor builds those keys and loads or migrates stored version info into
 * mVersions. poll marks a pending request and reports the current versions, sync applies a JSON
 * array of table entries inside one database transaction, and only after a commit does
 * setSyncVersions persist the state and send a local broadcast. reset clears data, history and
 * preferences through subclass hooks, then stores reset versions; subclasses supply the database,
 * those hooks and postSynch.
 */
package de.belmeza.yellowfleetapp.core.synchronisation;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must provide the database, the two reset hooks and postSynch; everything else about
 * sync state lives here.
 */
public abstract class SynchronisationWorker extends MessageWorker
{
    // Key & Tags
    public static final String ACTION_SYNC_DONE         = "synchronization_sync_done";
    /**
     * This and ACTION_SYNC_DONE are the local broadcast actions sent by setSyncVersions after a
     * sync or a reset.
     */
    public static final String ACTION_RESET_DONE        = "synchronization_reset_done";
    /**
     * Intent extra keys: TAG_IDENT carries the module identifier and TAG_TIMESTAMP the stored sync
     * stamp.
     */
    public static final String TAG_IDENT                = "identifier";
    public static final String TAG_VERSION              = "version";
    public static final String TAG_TIMESTAMP            = "timestamp";

    /**
     * Action codes stored under PREF_SYNC_ACTION; together with ACTION_NONE and ACTION_REQUEST
     * they cover the values 0 to 3.
     */
    public static final int ACTION_SYNC      = 2;
    public static final int ACTION_RESET     = 3;

    private static final String TAG                     = "SynchronisationWorker";
    /**
     * ACTION_NONE is the fallback when no action is stored, and ACTION_REQUEST is written by poll.
     */
    private static final int ACTION_NONE                = 0;
    private static final int ACTION_REQUEST             = 1;
    /**
     * Each %s is replaced by the module identifier, so the identifier "orders" gives
     * "pref_sync_orders_stamp"; stamp and date hold milliseconds.
     */
    private static final String PREF_SYNC_STAMP         = "pref_sync_%s_stamp";         // LONG
    private static final String PREF_SYNC_ACTION        = "pref_sync_%s_action";        // INT
    private static final String PREF_SYNC_DATE          = "pref_sync_%s_date";          // LONG
    /**
     * Single-version key of the older format, read only during migration in the constructor and
     * then removed.
     */
    private static final String PREF_SYNC_VERSION       = "pref_sync_%s_version";       // INT
    private static final String PREF_SYNC_VERSIONS      = "pref_sync_%s_versions";      // String

    // ######## class ########

    public static void cleanUpTotal(String ident)
    {
        // Builds the same per-identifier keys as the constructor, so a module's state can be
        // cleared without creating a worker.
        final String keySyncStamp = String.format(PREF_SYNC_STAMP, ident);
        final String keySyncAction = String.format(PREF_SYNC_ACTION, ident);
        final String keySyncDate = String.format(PREF_SYNC_DATE, ident);
        final String keySyncVersions = String.format(PREF_SYNC_VERSIONS, ident);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        pref.edit()
                .remove(keySyncAction)
                .remove(keySyncDate)
                .remove(keySyncStamp)
                .remove(keySyncVersions)
                .apply();
    }

    // ######## instance ########

    private final SynchronisationVersions mVersions;

    /**
     * Computed once in the constructor from getIdentifier(), so every method reads and writes the
     * same four keys.
     */
    private final String mKeySyncStamp;
    private final String mKeySyncAction;
    private final String mKeySyncDate;
    private final String mKeySyncVersions;

    /**
     * Field initialisers run after the super constructor returns, so getContext() is called once
     * MessageWorker has been set up.
     */
    private final SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(getContext());

    protected SynchronisationWorker(int type, String identifier, final long maxIdleTimeMs,
                                    int listIconResId, Class<? extends BaseActivity> linkActivityClazz,
                                    final int[] resResetMessages, final String[] moduleVersions)
    {
        super(type, identifier, maxIdleTimeMs, listIconResId, linkActivityClazz, resResetMessages);

        mKeySyncStamp = String.format(PREF_SYNC_STAMP, getIdentifier());
        mKeySyncAction = String.format(PREF_SYNC_ACTION, getIdentifier());
        mKeySyncDate = String.format(PREF_SYNC_DATE, getIdentifier());
        mKeySyncVersions = String.format(PREF_SYNC_VERSIONS, getIdentifier());

        // Version names come from moduleVersions; values are then filled from preferences or by
        // migration below.
        mVersions = new SynchronisationVersions(moduleVersions);

        // Migration von alter (version) auf neue Versionsinfos (versions)
        final String keySyncVersion = String.format(PREF_SYNC_VERSION, getIdentifier());
        // The editor is used only by the two migration branches; the first branch just reads.
        SharedPreferences.Editor edit = mPreference.edit();

        // Three cases: the new versions string exists and is loaded; an old single version exists
        // and is copied to every name; or only a stamp exists and is reused as the version. When
        // none apply, mVersions keeps its initial values.
        if (mPreference.contains(mKeySyncVersions))                     // Versionen ok
            mVersions.fromString(mPreference.getString(mKeySyncVersions, ""));
        else if (mPreference.contains(mKeySyncStamp)                    // Ersteinmal Migration alte auf neue Version
                && mPreference.contains(keySyncVersion))                // Alte einzelne Versionsinfo
        {
            // Example: old version 7 with names drivers and orders gives drivers=7 and orders=7.
            final int oldVersion = mPreference.getInt(keySyncVersion, 0);
            for (String key : mVersions.getVersionNames())
                mVersions.set(key, oldVersion);
            // Removing the old key and writing the versions key makes sure this migration runs
            // only once.
            edit.remove(keySyncVersion)
                .putString(mKeySyncVersions, mVersions.toString()).apply();
        }
        else if (mPreference.contains(mKeySyncStamp)                    // Ohne Versionsinfo, einmal migrieren
                && !mPreference.contains(mKeySyncVersions))
        {
            // Example: a stored stamp of 1500 sets every version to 1500 and rewrites stamp and
            // date as 1500000. The multiplication to milliseconds and the int cast apply only
            // here.
            final long syncStampOld = mPreference.getLong(mKeySyncStamp, 0);
            for (String key : mVersions.getVersionNames())
                mVersions.set(key, (int)syncStampOld);

            // After this write the versions key exists, so later starts take the first branch.
            edit.putInt(mKeySyncAction, ACTION_SYNC)
                .putLong(mKeySyncDate, syncStampOld * 1_000)
                .putLong(mKeySyncStamp, syncStampOld * 1_000)
                .putString(mKeySyncVersions, mVersions.toString()).apply();
        }
    }

    /**
     * Returns the live object, so changes made through it are stored by the next setSyncVersions
     * call.
     */
    public SynchronisationVersions getSyncVersions()
    {
        return mVersions;
    }

    /**
     * Persists versions, action and date in one apply. The stamp is set to syncStamp for
     * ACTION_SYNC, to 0 for ACTION_RESET and left alone otherwise; only those two actions
     * broadcast.
     */
    protected void setSyncVersions(final long syncStamp, final int action)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, String.format("setSyncVersion(%s)", mVersions.toString()));

        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(mKeySyncVersions, mVersions.toString());

        editor.putInt(mKeySyncAction, action);
        editor.putLong(mKeySyncDate, syncStamp);

        if (action == ACTION_SYNC)
            editor.putLong(mKeySyncStamp, syncStamp);
        else if (action == ACTION_RESET)
            editor.putLong(mKeySyncStamp, 0);
        editor.apply();

        // Local Broadcast Info bei sync oder reset der App
        if (action != ACTION_SYNC && action != ACTION_RESET)
            return;

        Intent intent = new Intent();
        intent.setAction(action == ACTION_SYNC ? ACTION_SYNC_DONE : ACTION_RESET_DONE);
        intent.putExtra(TAG_IDENT, getIdentifier());
        // apply() updates the in-memory preferences at once, so this reads back syncStamp after a
        // sync and 0 after a reset.
        intent.putExtra(TAG_TIMESTAMP, getSyncTimestamp());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected int getSyncAction()
    {
        return mPreference.getInt(mKeySyncAction, ACTION_NONE);
    }

    /**
     * Records the action with the current time; stamp and versions stay unchanged.
     */
    protected void setSyncAction(int action)
    {
        mPreference.edit()
                .putInt(mKeySyncAction, action)
                .putLong(mKeySyncDate, System.currentTimeMillis())
                .apply();
    }

    /**
     * Builds text from the stamp (no sync when 0, otherwise the completion time). A pending
     * request adds a line with the request time, while a reset returns only the reset line with
     * its date.
     */
    public String getSyncMessage()
    {
        String text;

        final long syncStamp = mPreference.getLong(mKeySyncStamp, 0);
        if (syncStamp == 0)
            text = getString(R.string.sync_no_sync);
        else
            text = getString(R.string.sync_completed, DateTimeUtils.toShortDateShortTimeString(syncStamp));

        // The date defaults to 0 when unset; it only appears in the request and reset branches.
        final String syncDate = DateTimeUtils.toShortDateShortTimeString(mPreference.getLong(mKeySyncDate, 0));
        switch(getSyncAction())
        {
            case ACTION_REQUEST:
                return text + "\n" + getString(R.string.sync_requested, syncDate);
            case ACTION_RESET:
                return "\n" + getString(R.string.sync_resetted, syncDate);
            default:
                return text;
        }
    }

    protected long getSyncTimestamp()
    {
        return mPreference.getLong(mKeySyncStamp, 0);
    }

    // Modul MessageWorker
    @Override
    public JSONObject reset(boolean resetDatabase, boolean resetHistory, boolean resetPreferences)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "reset()");

        // Failures are collected into one text; if both fail it reads "An error occurred while
        // reset module data. & Not all history messages deleted.". resetPreferences reports no
        // failure, so it never adds text.
        String error = "";

        if (resetDatabase && !resetDatabase())
            error =  "An error occurred while reset module data.";

        if (resetHistory && !resetHistory())
            error += (error.isEmpty() ? "" : " & ") + "Not all history messages deleted.";

        if (resetPreferences)
            resetPreferences();

        // Without errors the result comes from getResultOk(); otherwise getResult is called with
        // code 1 and the collected text.
        JSONObject result = error.isEmpty() ? getResultOk() : getResult(1, error);

        // Runs whatever the flags are. Since resetPreferences may have just removed the keys, this
        // writes them again with reset versions, a 0 stamp and ACTION_RESET, and sends the reset
        // broadcast.
        resetVersions();

        return result;
    }

    protected void resetVersions()
    {
        mVersions.reset();
        setSyncVersions(System.currentTimeMillis(), ACTION_RESET);
    }

    protected void resetPreferences()
    {
        mPreference.edit()
                .remove(mKeySyncVersions)
                .remove(mKeySyncAction)
                .remove(mKeySyncDate)
                .remove(mKeySyncStamp)
                .apply();
    }

    /**
     * Marks a pending request with the current time and returns {"sync": versions}; the versions
     * themselves are not changed.
     */
    protected JSONObject poll() throws JSONException
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "poll()");

        setSyncAction(ACTION_REQUEST);
        JSONObject dd = new JSONObject();
        dd.put("sync", mVersions.toJSON());

        return dd;
    }

    /**
     * Applies every entry of data in one transaction and updates the matching version from the
     * version object. It returns an ok result carrying the new versions and timeStamp, or a
     * failure result with the versions restored.
     */
    public JSONObject sync(long timeStamp, JSONObject version, final JSONArray data)
    {
        Logger.get().d(TAG, "sync()");
        JSONObject result = null;
        // A database rollback does not undo changes to mVersions, so this snapshot is restored on
        // every failure path.
        final String versionsBefore = mVersions.toString();
        boolean successful = false;
        SQLiteDatabase db = getDatabase();

        try
        {
            // Synchronisation durchführen
            db.beginTransaction();

            // Sonderfall: erster Eintrag ist die Tabelle 'drivers'
            if (data.length() > 0 && data.getJSONObject(0).getString("type").equals("tables")
                    && data.getJSONObject(0).getString("table").equals("drivers") && YellowFleetApp.getVersionCode() >= 4078)
            {
                // Special path when the first entry is the drivers table and the app version code
                // is at least 4078. All entries are scanned, ignoring their type and table, and
                // the last "data" and last "delete" entries are kept.
                JSONObject dataForDrivers = null;
                JSONObject deleteForDrivers = null;

                for (int i = 0; i < data.length(); i++)
                {
                    final JSONObject obj = data.getJSONObject(i);
                    final String action = obj.getString("action");

                    switch (action)
                    {
                        case "data": dataForDrivers = obj; break;
                        case "delete": deleteForDrivers = obj; break;
                    }
                }

                // A single entry is applied as data if it is a data entry, otherwise as a delete.
                if (data.length() == 1)
                {
                    if (dataForDrivers != null)
                        syncTableData(db, "drivers", dataForDrivers);
                    else
                        syncTableDeleteDrivers(db, "drivers", deleteForDrivers);
                }
                else
                {
                    // Alte alle löschen, dann neue einspielen
                    syncTableDeleteDrivers(db, "drivers", deleteForDrivers);
                    // Runs after the hexkey delete, so drivers sent in the same sync are inserted
                    // again and not removed.
                    syncTableData(db, "drivers", dataForDrivers);
                }

                // A single-version module stores under "version", others under "drivers"; optInt
                // gives 0 when the key is missing.
                if (mVersions.isSingleVersion())
                    mVersions.set("version", version.optInt("version"));
                else
                    mVersions.set("drivers", version.optInt("drivers"));
            }
            else
            {
                // Entries are applied in array order, so a delete followed by data for the same
                // table behaves differently from the reverse order.
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject obj = data.getJSONObject(i);
                    String type = obj.getString("type");
                    String action = obj.getString("action");

                    // Entries whose type is not "tables" are logged and skipped, and they leave
                    // versions untouched.
                    switch (type)
                    {
                        case "tables":
                            String table = obj.getString("table");
                            switch (action)
                            {
                                case "data": syncTableData(db, table, obj); break;
                                case "delete": syncTableDelete(db, table, obj); break;
                                default:
                                    if (Logger.get().isEnabled())
                                        Logger.get().w(TAG, String.format("%s action '%s' in module data '%s' is unknown.", "sync()", action, getIdentifier()));
                                    break;
                            }

                            // The version is updated even when the action was unknown. Example:
                            // version {"orders":12} and table orders set orders to 12.
                            if (mVersions.isSingleVersion())
                                mVersions.set("version", version.optInt("version"));
                            else
                                mVersions.set(table, version.optInt(table));
                            break;
                        default:
                            Logger.get().w(TAG, String.format("%s type '%s' in module data '%s' is unknown.", "sync()", type, getIdentifier()));
                            break;
                    }
                }
            }

            // The stored sync state is only updated when every entry went through without an
            // exception. It is written after the transaction is committed in endTransaction below.
            db.setTransactionSuccessful();
            
            // Set only when no entry threw, and it alone lets the finally block persist the sync
            // state.
            successful = true;
            
            // A failure while adding the extra fields is ignored, and the result stays ok.
            result = getResultOk();
            try
            {
                result.put("sync", mVersions.toJSON());
                result.put("timestamp", timeStamp);
            }
            catch (Exception ignored) {}
        }
        catch (JSONException je)
        {
            // The transaction was not marked successful, so endTransaction rolls it back.
            Logger.get().e(TAG, "sync()", je);
            result = getResult(1, "Daten konnten nicht eingelesen werden (fehlerhaftes Format).");
            YFErrorHandler.handleError(je, 5002);
            mVersions.fromString(versionsBefore);
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "sync()", e);
            result = getResult(1, "Daten konnten nicht eingelesen werden.");
            mVersions.fromString(versionsBefore);
        }
        finally
        {
            try
            {
                // Commits or rolls back; preferences are written only after a commit. If either
                // call throws, the result becomes a failure and the versions are restored.
                db.endTransaction();
                if (successful)
                    setSyncVersions(timeStamp, ACTION_SYNC);
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "sync()", e);
                mVersions.fromString(versionsBefore);
                result = getResult(1, "Daten konnten nicht eingelesen werden.");
            }
        }
        
        return result;
    }

    /**
     * Upserts each row: insertOrThrow first, then on a constraint conflict an update matched on
     * the row's _id value. A row whose length differs from the columns throws and aborts the whole
     * sync. postSynch runs once after all rows, still inside the open transaction.
     */
    protected void syncTableData(SQLiteDatabase db, String table, JSONObject obj) throws Exception
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, String.format("syncTableData(%s)", table));

        final JSONArray columnsArray = obj.getJSONArray("columns");
        final List<String> columns = new ArrayList<>();
        final List<String> quotedColumns = new ArrayList<>();
        for (int i = 0; i < columnsArray.length(); i++)
        {
            columns.add(columnsArray.getString(i));
            quotedColumns.add(quoteIdentifier(columnsArray.getString(i)));
        }
        final String quotedTable = quoteIdentifier(table);
        final String quotedIdColumn = quoteIdentifier("_id");

        // True on Garmin devices of any series except 790.
        final boolean isGarmin = Device.get().isGarmin() && Device.get().Series() != 790;

        final JSONArray data = obj.getJSONArray("data");

        for (int i = 0; i < data.length(); i++)
        {
            final ContentValues values = new ContentValues();

            final JSONArray row = data.getJSONArray(i);
            if (columns.size() != row.length())
                throw new Exception("length of data and columns are not equal");

            // Values are stored as strings from getString. On those Garmin devices the "files"
            // column is always stored as an empty string.
            for (int n = 0; n < row.length(); n++)
            {
                // Dateien bei Garmin leer lassen
                String dataValue = columns.get(n).equals("files") && isGarmin
                        ? "" : row.getString(n);

                // Daten einfügen
                values.put(quotedColumns.get(n), dataValue);
            }

            try
            {
                db.insertOrThrow(quotedTable, null, values);
            }
            catch (SQLiteConstraintException e)
            {
                // The id is read under the quoted key, because values were put under quoted column
                // names.
                db.update(quotedTable, values, "_id=?", new String[] {values.getAsString(quotedIdColumn)});
            }
        }

        postSynch(table);
    }

    /**
     * Doubles embedded quotes and wraps the name in quotes: my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * For drivers when the version code is above 4048, ids are objects such as
     * {"id":5,"hexkey":"..."} and both must match. Otherwise ids is a plain list of integers, each
     * deleted by _id.
     */
    protected void syncTableDelete(SQLiteDatabase db, String table, JSONObject obj) throws Exception
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, String.format("syncTableDelete(%s)", table));

        JSONArray data = obj.getJSONArray("ids");

        // JSONStructure: id vs. & id/hexkey
        if (table.equals("drivers") && YellowFleetApp.getVersionCode() > 4048)
        {
            // Fahrer löschen, wegen unterschiedlicher Keys
            for (int i = 0; i < data.length(); i++)
            {
                JSONObject drvObj = data.getJSONObject(i);

                long id = drvObj.getLong("id");
                String key = drvObj.getString("hexkey");

                db.delete(quoteIdentifier(table), "_id=? and driver_hexkey=?", new String[]{String.valueOf(id), key});
            }
        }
        else
        {
            // List of ids
            for (int i = 0; i < data.length(); i++)
                db.delete(quoteIdentifier(table), "_id=?", new String[]{String.valueOf(data.getInt(i))});
        }
    }

    /**
     * Deletes drivers by hexkey alone, whatever their _id, so every row with that key goes.
     */
    protected void syncTableDeleteDrivers(SQLiteDatabase db, String table, JSONObject obj) throws Exception
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, String.format("syncTableDelete(%s)", table));

        JSONArray data = obj.getJSONArray("ids");

        // Fahrer nur über hexkey löschen
        for (int i = 0; i < data.length(); i++)
        {
            JSONObject drvObj = data.getJSONObject(i);

            String key = drvObj.getString("hexkey");

            db.delete(quoteIdentifier(table), "driver_hexkey=?", new String[]{key});
        }
    }

    /**
     * Returning false makes reset report a failure for module data or for history.
     */
    protected abstract boolean resetDatabase();

    protected abstract boolean resetHistory();

    /**
     * Must return the same database each call within a sync, since the transaction is begun and
     * ended on this object.
     */
    protected abstract SQLiteDatabase getDatabase();

    /**
     * Called after each table's data import, before the transaction is committed.
     */
    protected abstract void postSynch(String table);
}
