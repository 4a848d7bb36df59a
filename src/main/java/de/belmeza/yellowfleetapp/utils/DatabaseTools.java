package de.belmeza.yellowfleetapp.utils;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup and restore functions for the configuration tables of the database (eg. logbook or work time templates), and the deletion of the data tables.
 */
public class DatabaseTools
{
	private static final String TAG = "DatabaseTools";

	/**
	 * class for internal nomenclature
	 */
	private static class ColumnInfo
	{
		private String mName;
		private String mType;

		/**
		 * Create a ColumnInfo object with given parameters
		 * @param pName			Column name
		 * @param pType			Column type
		 */
		public ColumnInfo(String pName, String pType)
		{
			mName = pName;
			mType = pType;
		}

		/**
		 * Create a JSON representation
		 * @return					JSON object
		 * @throws Exception Error creating an JSON representation
		 */
		public JSONObject toJSON()
				throws Exception
		{
			JSONObject columnJO = new JSONObject();

			columnJO.put("name", mName);
			columnJO.put("type", mType);

			return columnJO;
		}
	}

	/**
	 * List of tables that we can backup and restore
	 */
	@SuppressWarnings("WeakerAccess")
	private static final Map<String, Integer> TABLE_URIS = new HashMap<String, Integer>()
	{
		{
			// Each value is appended to SettingsProvider.CONTENT_URI as a path segment, so logbook
			// maps to CONTENT_URI/10. HashMap iteration order is unspecified, so tables are
			// handled in no fixed order.
			put("customdialog", 70);
			put("fuelcard", 40);
			put("logbook", 10);
			put("messagetemplate", 50);
			put("orderstatus", 60);
			put("worktime", 20);
		}
	};


	/**
	 * Backup all tables contained in the {@link #TABLE_URIS} list
	 * @throws Exception Basically, any error during the backup operation
	 */
	public static void backupAllConfigTables()
			throws Exception
	{
		// The first failing table stops the loop. Tables already processed keep their new backups.
		for(String tableName : TABLE_URIS.keySet())
			backupTable(tableName);
	}

	/**
	 * Restore all tables contained in the {@link #TABLE_URIS} list
	 * @throws Exception Any error during the insert
	 */
	public static void restoreAllConfigTables()
			throws Exception
	{
		// always remove all before restoring
		deleteAllConfigTables();

		// Tables are emptied before restoring. On failure all of them are emptied again, so no
		// table is left partly restored, and the original exception is rethrown.
		try
		{
			for(String tableName : TABLE_URIS.keySet())
				restoreTable(tableName);
		}
		catch(Exception e)
		{
			// on error, remove all again
			deleteAllConfigTables();
			throw e;
		}
	}

	/**
	 * Backup a table of the SQLite database
	 * @param pTableName 			Table to backup
	 * @throws Exception Error during the backup operation
	 */
	public static void backupTable(String pTableName)
			throws Exception
	{
		if(Logger.get().isEnabled())
			Logger.get().d(TAG, String.format("backupTable() - %s", pTableName));

		List<ColumnInfo> columnInfos 	= new ArrayList<>();
		JSONObject JO 					= new JSONObject();

		// query table structure
		try(Cursor columnCursor = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase().rawQuery(String.format("PRAGMA table_info( '%s' )", pTableName), null))
		{
			// nothing to back up without columns
			if(columnCursor == null || !columnCursor.moveToFirst())
				return;

			int nameColumn 	= columnCursor.getColumnIndexOrThrow("name");
			int typeColumn 	= columnCursor.getColumnIndexOrThrow("type");

			do
				columnInfos.add(new ColumnInfo(columnCursor.getString(nameColumn), columnCursor.getString(typeColumn)));
			while(columnCursor.moveToNext());
		}

		// >> check autoincrement <<
		boolean hasAutoincrement = false;

		// A table whose CREATE statement contains AUTOINCREMENT gets _id as an extra integer
		// column. That way _id is listed in "cols", and restore writes the old ids back.
		try(Cursor autoIncrementCursor = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase().rawQuery(String.format("SELECT 'is-autoincrement' FROM sqlite_master WHERE tbl_name='%s' AND sql LIKE '%s'", pTableName, "%AUTOINCREMENT%"), null))
		{
			if(autoIncrementCursor != null && autoIncrementCursor.moveToFirst())
			{
				hasAutoincrement = true;
				columnInfos.add(new ColumnInfo("_id", "integer"));
			}
		}

		// >> construct the backup object <<
		JSONArray RecordsArray = new JSONArray();

		// An empty table returns before anything is stored, and an older backup_<table> entry is
		// removed so it is not restored later.
		try(Cursor dataCursor = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase().rawQuery("SELECT * FROM " + pTableName, null))
		{
			// no backup is stored for a table without records, and an older one is removed
			if(dataCursor == null || !dataCursor.moveToFirst())
			{
				PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().remove(String.format("backup_%s", pTableName)).apply();
				return;
			}

			do
			{
				JSONObject RecordObject = new JSONObject();

				// Type names are matched exactly: "text", "integer", "blob", "double". Columns of
				// any other type are neither backed up nor restored.
				for(ColumnInfo colInfo : columnInfos)
				{
					//noinspection SwitchStatementWithoutDefaultBranch
					switch(colInfo.mType)
					{
						case "text":
							RecordObject.put(colInfo.mName, dataCursor.getString(dataCursor.getColumnIndexOrThrow(colInfo.mName)));
							break;
						case "integer":
							RecordObject.put(colInfo.mName, dataCursor.getInt(dataCursor.getColumnIndexOrThrow(colInfo.mName)));
							break;
						case "blob":
							RecordObject.put(colInfo.mName, dataCursor.getString(dataCursor.getColumnIndexOrThrow(colInfo.mName)));
							break;
						case "double":
							RecordObject.put(colInfo.mName, dataCursor.getDouble(dataCursor.getColumnIndexOrThrow(colInfo.mName)));
					}
				}

				// add _id
				if(hasAutoincrement)
				{
					// Column 0 is taken as _id, which holds only while _id is the first column of
					// the table.
					RecordObject.put("_id", dataCursor.getInt(0));
				}

				RecordsArray.put(RecordObject);
			} while(dataCursor.moveToNext());
		}

		// column infos to JSON array
		JSONArray columnsArray = new JSONArray();

		for(ColumnInfo colInfo : columnInfos)
			columnsArray.put(colInfo.toJSON());

		// put all into the backup object
		JO.put("name", pTableName);
		JO.put("cols", columnsArray);
		JO.put("data", RecordsArray);

		// as a string
		String JOasString = JO.toString();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

		SharedPreferences.Editor editor = pref.edit();
		// One preference entry per table, for example "backup_logbook". apply() writes it
		// asynchronously.
		editor.putString(String.format("backup_%s", pTableName), JOasString);
		editor.apply();
	}

	/**
	 * Restore a configuration helper table of the SQLite database
	 * @param pTableName 			Table to restore
	 * @throws Exception Error during the restore operation
	 */
	public static void restoreTable(String pTableName)
			throws Exception
	{
		if(Logger.get().isEnabled())
			Logger.get().d(TAG, String.format("restoreTable() - %s", pTableName));

		// Only tables with a content URI in TABLE_URIS can be restored.
		if(!TABLE_URIS.containsKey(pTableName))
			throw new Exception("table not implemented in list");

		// get stored JSON object
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
		String JOasString = pref.getString(String.format("backup_%s", pTableName), "");

		// A missing backup restores nothing and is not an error.
		if(JOasString.isEmpty())
			return;

		// convert to a JSON object
		JSONObject JO = new JSONObject(JOasString);

		// first check if fields are correct
		String table = JO.optString("name");
		// The stored name must equal the key's table, so a backup cannot be inserted into a
		// different table.
		if(table.isEmpty() || !table.equals(pTableName))
		{
			throw new Exception("table name doesn't fit");
		}

		JSONArray columns = JO.getJSONArray("cols");
		JSONArray data = JO.getJSONArray("data");
		if(data == null || columns == null)
		{
			throw new Exception("data are incorrect");
		}

		// One provider insert per record. Values missing from a record fall back to org.json
		// defaults: "" for text and blob, 0 for integer, NaN for double.
		for(int i = 0; i < data.length(); i++)
		{
			JSONObject rec = data.getJSONObject(i);

			ContentValues record = new ContentValues();
			for(int k = 0; k < columns.length(); k++)
			{
				JSONObject col = columns.getJSONObject(k);
				String colName = col.optString("name", "");
				String colType = col.optString("type", "");

				//noinspection SwitchStatementWithoutDefaultBranch
				switch(colType)
				{
					case "text":
						record.put(colName, rec.optString(colName));
						break;
					case "integer":
						record.put(colName, rec.optInt(colName));
						break;
					case "blob":
						record.put(colName, rec.optString(colName));
						break;
					case "double":
						record.put(colName, rec.optDouble(colName));
						break;
				}
			}

			// execute insert query on database
			Uri uri = Uri.parse(SettingsProvider.CONTENT_URI + "/" + TABLE_URIS.get(pTableName));
			YellowFleetApp.getAppContext().getContentResolver().insert(uri, record);
		}
	}

	/**
	 * Function to delete all records of all tables contained in the {@link #TABLE_URIS} list
	 */
	public static void deleteAllConfigTables()
	{
		for(int tableUri : TABLE_URIS.values())
		{
			// execute delete query on database
			Uri uri = Uri.parse(SettingsProvider.CONTENT_URI + "/" + tableUri);
			// No selection is passed, so each table is cleared as a whole.
			YellowFleetApp.getAppContext().getContentResolver().delete(uri, null, null);
		}
	}

	/**
	 * Clean up the database with all data tables.
	 * @param pCtx
	 * 		Context for this method
	 */
	@SuppressWarnings("UnusedReturnValue")
	public static void deleteAll(Context pCtx)
	{
		Logger.get().d(TAG, "deleteAll()");

		String[] configTables 	= new String[] { "customdialogqueue" };
		// update is quoted because UPDATE is an SQL keyword and cannot stand bare as a table name.
		String[] dataTables 	= new String[] { "customdialog", "destination", "download", "fuelcard", "inputhistory", "inventory", "logbook", "messagetemplate", "orderstatus", "shipment", "tour", "'update'", "worktime" };

		try
		{
			String table;

			for(String tableName : configTables)
			{
				table = tableName;

				// Each table has its own try, so a failing table (for example a missing one) is
				// logged and the remaining tables are still cleared.
				try
				{
					DatabaseHelper.getInstance(pCtx).getReadableDatabase().execSQL(String.format("DELETE FROM %s", table));
				}
				catch(Exception ex)
				{
					Logger.get().e(TAG, "deleteAll()", ex);
				}
			}

			for(String tableName : dataTables)
			{
				table = tableName;

				try
				{
					DatabaseHelper.getInstance(pCtx).getReadableDatabase().execSQL(String.format("DELETE FROM %s", table));
				}
				catch(Exception ex)
				{
					Logger.get().e(TAG, "deleteAll()", ex);
				}
			}
		}
		catch(Exception ex)
		{
			Logger.get().e(TAG, "deleteAll()", ex);
		}
	}
}
