/*
 * Backs up, restores and clears the app's configuration tables. Backup reads each table in
 * TABLE_URIS straight from SQLite through DatabaseHelper, turns its columns and rows into JSON and
 * stores the text in default shared preferences under backup_ plus the table name; TourStorage
 * saves its own backup alongside. Restore first empties those tables through SettingsProvider
 * content URIs, then reinserts the stored rows there and restores TourStorage. deleteAll empties a
 * longer fixed table list directly in SQLite and removes the media files directory.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseTools {
    private static final String TAG = "SubContractor-DBTools";

    /**
     * Maps each backed-up table name to the path suffix appended to SettingsProvider.CONTENT_URI;
     * for example, logbook becomes CONTENT_URI/10. HashMap iteration order is unspecified, so
     * tables are processed in no fixed order.
     */
    private static final Map<String, Integer> TABLE_URIS = new HashMap<>() {{
        put("logbook", 10);
        put("messagetemplate", 50);
        put("customdialog", 70);
        put("fuelcard", 40);
        put("worktime", 20);
    }};


    // =============================================================================================
    // Backup
    // =============================================================================================

    static void backupAllConfigTables() throws Exception {
        // Each table is written to preferences on its own; an exception in one table stops the
        // loop, leaving the new backups of earlier tables in place and skipping TourStorage.
        for (var table : TABLE_URIS.keySet())
            backupTable(table);

        TourStorage.instance().saveToBackup();
    }


    private static void backupTable(String pTableName) throws Exception {
        Logger.get().d(TAG, "backupTable() - " + pTableName);

        List<ColumnInfo> columns = new ArrayList<>();

        try (var cursor = DatabaseHelper.getInstance(YellowFleetApp.getAppContext())
                                        .getReadableDatabase()
                                        .rawQuery(String.format("PRAGMA table_info( '%s' )", pTableName), null))
        {
            // No column info, as for a table that does not exist, returns without touching the
            // stored backup string, so an older backup stays in place.
            if (cursor == null || !cursor.moveToFirst())
                return;

            do {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));

                columns.add(new ColumnInfo(name, type));
            } while (cursor.moveToNext());
        }


        boolean autoIncrement = false;

        try (var cursor = DatabaseHelper.getInstance(YellowFleetApp.getAppContext())
                .getReadableDatabase()
                .rawQuery(String.format("SELECT 'is-autoincrement' FROM sqlite_master WHERE tbl_name='%s' AND sql LIKE '%s'",
                                pTableName, "%AUTOINCREMENT%"), null))
        {
            // Any sqlite_master row for the table whose SQL contains AUTOINCREMENT marks it, and
            // _id is then appended to the column list as an integer column.
            if (cursor != null && cursor.moveToFirst()) {
                autoIncrement = true;
                columns.add(new ColumnInfo("_id", "integer"));
            }
        }


        JSONObject tableObject = new JSONObject();
        JSONArray rows = new JSONArray();

        try (Cursor cursor = DatabaseHelper.getInstance(YellowFleetApp.getAppContext())
                .getReadableDatabase()
                .rawQuery("SELECT * FROM " + pTableName, null)) {

            // An empty table returns early and removes the stored backup string, so a restore
            // leaves the table empty.
            if (cursor == null || !cursor.moveToFirst()) {
                PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                        .edit().remove(String.format("backup_%s", pTableName)).apply();
                return;
            }

            do {
                JSONObject row = new JSONObject();

                for (ColumnInfo ci : columns) {
                    switch (ci.mType) {
                        // Types are compared in lower case; columns of any other declared type,
                        // such as real or varchar, are left out of the row and so are never
                        // restored. A null text value makes put() drop the key, and restore turns
                        // it into an empty string.
                        case "integer" -> row.put(ci.mName, cursor.getInt(cursor.getColumnIndexOrThrow(ci.mName)));
                        case "double" -> row.put(ci.mName, cursor.getDouble(cursor.getColumnIndexOrThrow(ci.mName)));
                        case "text", "blob" -> row.put(ci.mName, cursor.getString(cursor.getColumnIndexOrThrow(ci.mName)));
                    }
                }

                // Sets _id to the integer in the first column of the SELECT * result.
                if (autoIncrement)
                    row.put("_id", cursor.getInt(0));

                rows.put(row);
            } while (cursor.moveToNext());
        }

        JSONArray jsonArray = new JSONArray();
        for (ColumnInfo columnInfo : columns)
            jsonArray.put(columnInfo.toJSON());

        tableObject.put("name", pTableName);
        tableObject.put("cols", jsonArray);
        tableObject.put("data", rows);

        // The stored string holds name, cols as an array of name and type objects, and data as an
        // array of row objects keyed by column name.
        String settingsString = tableObject.toString();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes asynchronously, so the new backup may not be on disk when this method
        // returns.
        editor.putString(String.format("backup_%s", pTableName), settingsString);
        editor.apply();
    }


    // =============================================================================================
    // Restore
    // =============================================================================================

    static void restoreAllConfigTables() throws Exception {
        // first delete all
        deleteAllConfigTables();

        // then refill
        try {
            // If any table or TourStorage fails, every config table is cleared again and the
            // exception is rethrown, leaving empty tables rather than a partial restore.
            for (var table : TABLE_URIS.keySet())
                restoreTable(table);

            TourStorage.instance().restoreFromBackup();
        } catch (Exception e) {
            // in case of failures, revert the restore
            deleteAllConfigTables();

            throw e;

        }
    }


    private static void restoreTable(String pTableName) throws Exception {
        Logger.get().d(TAG, "restoreTable() - " + pTableName);

        // Only names in TABLE_URIS are accepted, since the name selects the content URI.
        if (!TABLE_URIS.containsKey(pTableName))
            throw new Exception("table not implemented in list");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

        String tableAsJSON = sharedPreferences.getString(String.format("backup_%s", pTableName), "");

        // With no stored backup there is nothing to insert, and the table, already emptied by the
        // caller, stays empty.
        if (tableAsJSON.isEmpty())
            return;

        JSONObject tableObject = new JSONObject(tableAsJSON);

        String tableName = tableObject.optString("name");

        // Rejects a backup string whose recorded table name differs from the key it was read
        // under.
        if (tableName.isEmpty() || !tableName.equals(pTableName))
            throw new Exception("table name doesn't fit");

        JSONArray columns = tableObject.getJSONArray("cols");
        JSONArray rows = tableObject.getJSONArray("data");

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);

            ContentValues entry = new ContentValues();

            // Values follow the stored column types; a key missing from the row restores as 0 for
            // integer, NaN for double and an empty string for text or blob.
            for (int j = 0; j < columns.length(); j++) {
                JSONObject colObject = columns.getJSONObject(j);

                String name = colObject.optString("name", "");
                String type = colObject.optString("type", "");

                switch (type) {
                    case "integer" -> entry.put(name, row.optInt(name));
                    case "double" -> entry.put(name, row.optDouble(name));
                    case "text", "blob" -> entry.put(name, row.optString(name));
                }
            }

            // Each row is inserted through SettingsProvider rather than directly into SQLite; for
            // example, worktime rows go to CONTENT_URI/20.
            YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/" + TABLE_URIS.get(pTableName)), entry);
        }
    }


    // =============================================================================================
    // Delete
    // =============================================================================================

    public static void deleteAllConfigTables() {
        // Clears only the tables in TABLE_URIS, through the provider and with no selection, so
        // every row is removed.
        for (var uriExtension : TABLE_URIS.values())
            YellowFleetApp.getAppContext().getContentResolver().delete(Uri.parse(SettingsProvider.CONTENT_URI + "/" +uriExtension), null, null);
    }


    static void deleteAll(Context pContext) {
        Logger.get().d(TAG, "deleteAll()");

        // 'filehash' and 'update' are quoted in the SQL; update is an SQL keyword and would
        // otherwise break the DELETE statement.
        String[] tableList =
                new String[] {
                        "customdialog",
                        "download",
                        "event_keys",
                        "'filehash'",
                        "fuelcard",
                        "inputhistory",
                        "logbook",
                        "messagetemplate",
                        "safely_yfc",
                        "'update'",
                        "worktime"
                };

        for (var table : tableList) {
            // Each table is emptied separately and a failure is only logged, so one missing table
            // does not stop the rest.
            try {
                DatabaseHelper.getInstance(pContext)
                        .getReadableDatabase()
                        .execSQL("DELETE FROM " + table);
            } catch (Exception e) {
                Logger.get().e(TAG, "deleteAll() - DB", e);
            }
        }

        File mediaPath = StorageUtils.StoragePath.MEDIA_FILES.fullPath();
        // The media files directory is removed only if it exists as a directory; errors are logged
        // and swallowed.
        if (mediaPath.isDirectory()) {
            try {
                StorageUtils.delete(mediaPath);
            } catch (Throwable e) {
                Logger.get().e(TAG, "deleteAll() - hash files", e);
            }
        }
    }


    // =============================================================================================
    // Supporting class
    // =============================================================================================

    private static class ColumnInfo {
        private final String mName;
        private final String mType;

        public ColumnInfo(String pName, String pType) {
            mName = pName;
            // Lowercasing with a fixed English locale keeps the type matching in backupTable()
            // independent of the device locale.
            mType = pType.toLowerCase(Locale.ENGLISH);
        }

        public JSONObject toJSON() throws Exception {
            return new JSONObject()
                    .put("name", mName)
                    .put("type", mType);
        }
    }
}
