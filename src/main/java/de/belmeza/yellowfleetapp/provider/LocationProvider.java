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
 * Location object queue
 */
@Keep
public class LocationProvider extends ContentProvider {

	// Queue paths
	public static final String BASE_PATH = "location";
	public static final String AUTHORITY = "de.belmeza.yellowfleetapp.provider.location";
	public static final Uri CONTENT_URI = Uri.parse("content://" + LocationProvider.AUTHORITY + '/' + LocationProvider.BASE_PATH);

	// Uri type enumeration
	public static final int QUEUE_SEND = 100;

	// The URI
	public static final Uri URI = Uri.parse(LocationProvider.CONTENT_URI + "/" + QUEUE_SEND);

	// The log tag
	private static final String TAG = "LocationProvider";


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
	 * Query the location queue
	 *
	 * @param uri which locations should be queried
	 * @return query
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No notification URI is set here, so these cursors are not refreshed by the notifyChange
		// in insert and update.
		return mDatabase.getReadableDatabase().query("locationqueue", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 *
	 * @return null because it is not used
	 */
	@Nullable
	@Override
	public String getType(@NonNull Uri uri)	{
		return null;
	}

	/**
	 * Create a new location record
	 *
	 * @param uri which location should be updated
	 * @param cv  the new location values
	 * @return the uri of the inserted data
	 */
	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		// insertOrThrow raises database errors instead of returning -1.
		long id = mDatabase.getWritableDatabase().insertOrThrow("locationqueue", null, cv);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.parse(BASE_PATH + '/' + id);
	}

	/**
	 * Update an item from the queue
	 *
	 * @param uri       which item should be updated
	 * @param selection expression
	 * @return the number of updated rows
	 */
	@Override
	public int update(Uri uri, ContentValues updateValues, String selection, String[] selectionArgs) {
		int rowsUpdated = mDatabase.getWritableDatabase().update("locationqueue", updateValues, selection, selectionArgs);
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
		// Deletions send no change notification, while insert and update do.
		return mDatabase.getWritableDatabase().delete("locationqueue", where, whereArgs);
	}
}
