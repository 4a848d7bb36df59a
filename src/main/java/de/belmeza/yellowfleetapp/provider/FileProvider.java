package de.belmeza.yellowfleetapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;

/**
 * Provider for the filehash table; every URI passed to it acts on that table.
 */
@Keep
public class FileProvider extends ContentProvider {

	// Provider paths
	private static final String BASE_PATH = "file";
	public static final String AUTHORITY = "de.belmeza.yellowfleetapp.provider.file";

	// Uri matcher
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	// Uri type enumeration
	public static final int CONTENT_FILE = 10;
	public static final int CONTENT_FILE_STATUS = 20;

	/**
	 * Prepare the uri matcher class
	 */
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + '/' + CONTENT_FILE, CONTENT_FILE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + '/' + CONTENT_FILE_STATUS, CONTENT_FILE_STATUS);
	}

	// The log tag
	private static final String TAG = "FileProvider";

	/**
	 * Database
	 */
	private DatabaseHelper mDatabase;

	/**
	 * Create the content provider
	 * @return returns always 'true'
	 */
	@Override
	public boolean onCreate() {
		mDatabase = DatabaseHelper.getInstance(getContext());
		return true;
	}

	/**
	 * Create the URI value for a file by type
	 * @param type type of queue
	 * @return URI of the requested queue
	 */
	public static Uri getUri(int type) {
		return Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH + '/' + type);
	}

	/**
	 * Query the file records
	 * @param uri which files should be queried
	 * @return the matching rows
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mDatabase.getReadableDatabase().query("'filehash'", projection, selection, selectionArgs, null,	null, sortOrder);
		// Notifications go through the application context's resolver, so observers of the same
		// URI see changes from insert, update and delete.
		cursor.setNotificationUri(YellowFleetApp.getAppContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 *
	 * @return null because it is not used
	 */
	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	/**
	 * Create a new file record
	 * @param uri which file should be updated
	 * @param cv the new file values
	 * @return the newly inserted uri
	 */
	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		// Stays 0 when the row already exists, so a duplicate returns file/0 and sends no change
		// notification.
		long id = 0;

		try {
			id = mDatabase.getReadableDatabase().insertOrThrow("'filehash'", null, cv);
			YellowFleetApp.getAppContext().getContentResolver().notifyChange(uri, null);
		}
		catch (SQLiteConstraintException ignore) {
			// Ignored on purpose. If the item already exists it's simply ignored
		}

		// The result is relative, e.g. file/12 after a new insert.
		return Uri.parse(BASE_PATH + '/' + id);
	}

	/**
	 * Delete an item from the queue
	 *
	 * @param uri   which item should be deleted
	 * @param where expression
	 * @return the number of deleted rows
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Delete and update always notify, even when no row matched.
		int deletedRow = mDatabase.getReadableDatabase().delete("'filehash'", where, whereArgs);
		YellowFleetApp.getAppContext().getContentResolver().notifyChange(uri, null);
		return deletedRow;
	}

	/**
	 * Update an item from the queue
	 *
	 * @param uri   which item should be updated
	 * @param where expression
	 * @return the number of updated rows
	 */
	@Override
	public int update(Uri uri, ContentValues updateValues, String where, String[] whereArgs) {
		int updatedRow = mDatabase.getReadableDatabase().update("'filehash'", updateValues, where, whereArgs);
		YellowFleetApp.getAppContext().getContentResolver().notifyChange(uri, null);
		return updatedRow;
	}
}
