package de.belmeza.yellowfleetapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.database.DatabaseHelper;

/**
 * File download object queue
 */
@Keep
public class DownloadProvider extends ContentProvider{

	// Queue paths
	public static final String BASE_PATH = "download";
	/**
	 * The authority is private; callers reach this provider through CONTENT_URI.
	 */
	private static final String AUTHORITY = "de.belmeza.yellowfleetapp.provider.download";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH);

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
	 * Create a new download record
	 *
	 * @param uri which download should be updated
	 * @param cv  the new download values
	 * @return the uri of the inserted data
	 */
	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		// There is no URI matching: every URI acts on the download table, and the change
		// notification goes to that same URI.
		long id = mDatabase.getWritableDatabase().insertOrThrow("download", null, cv);
		getContext().getContentResolver().notifyChange(uri, null);
		// The result is relative, e.g. download/3.
		return Uri.parse(BASE_PATH + '/' + id);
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
	 * Query the download queue
	 *
	 * @return the matching rows
	 */
	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		// Ties the cursor to the query URI, so the notifyChange in insert, update and delete
		// refreshes it.
		Cursor cursor = mDatabase.getReadableDatabase().query("download", projection, selection, selectionArgs, null, null, sortOrder);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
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
		int rowsUpdated = mDatabase.getWritableDatabase().update("download", updateValues, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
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
		int rowsDeleted = mDatabase.getWritableDatabase().delete("download", where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}
}
