package de.belmeza.yellowfleetapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.database.DatabaseHelper;

/**
 * Provider for the apirequestqueue table. Only the URI ending in QUEUE_SEND is served; any other
 * URI gets null or 0 and sends no notification.
 */
@Keep
public class ApiRequestQueueProvider extends ContentProvider {

	// Queue paths
	public static final String BASE_PATH = "apirequestqueue";
	public static final String AUTHORITY = "de.belmeza.yellowfleetapp.provider.apirequestqueue";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH);

	// Uri matcher
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	// Uri type enumeration
	public  static final int QUEUE_SEND = 10;

	/**
	 * Prepare the uri matcher class
	 */
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + '/' + QUEUE_SEND, QUEUE_SEND);
	}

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
	 * Create the URI value for a queue by type
	 * @param queue type of queue
	 * @return URI of the requested queue
	 */
	public static Uri getUri(int queue) {
		return Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH + '/' + queue);
	}

	/**
	 * Query the queue
	 * @param uri which queue should be queried
	 * @return the matching rows or null for an unknown uri
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Check the right uri
		int uriType = sURIMatcher.match(uri);

		// What?
		switch(uriType) {
			case QUEUE_SEND:
				// Do query
				Cursor cursor = mDatabase.getReadableDatabase().query("apirequestqueue", projection, selection, selectionArgs, null, null, sortOrder);

				if (cursor != null) {
					// Ties the cursor to the queried URI, so the notifyChange calls in insert,
					// delete and update refresh it.
					cursor.setNotificationUri(getContext().getContentResolver(), uri);
				}

				return cursor;

			default:
				// Unknown URIs yield null instead of an exception.
				return null;
		}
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
	 * Create a new queue record
	 *
	 * @param uri which queue should be updated
	 * @param cv  the new queue values
	 * @return the uri of the inserted data
	 */
	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		int uriType = sURIMatcher.match(uri);
		long id = 0;

		switch (uriType) {
			case QUEUE_SEND:
				// insertOrThrow passes database errors to the caller instead of returning -1.
				id = mDatabase.getWritableDatabase().insertOrThrow("apirequestqueue", null, cv);
				getContext().getContentResolver().notifyChange(uri, null);
				// The result is relative, e.g. apirequestqueue/5, with no scheme or authority.
				return Uri.parse(BASE_PATH + '/' + id);

			default:
				return null;
		}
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
		int uriType = sURIMatcher.match(uri);
		int rowsDeleted;

		switch (uriType) {
			case QUEUE_SEND:
				rowsDeleted = mDatabase.getWritableDatabase().delete("apirequestqueue", where, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				return rowsDeleted;

			default:
				// Unmatched URIs delete nothing and send no change notification.
				rowsDeleted = 0;
				break;
		}

		return rowsDeleted;
	}

	/**
	 * Updates the send queue rows that match the selection; unmatched URIs change nothing and
	 * report 0.
	 */
	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsUpdated;

		switch (uriType) {
			case QUEUE_SEND:
				rowsUpdated = mDatabase.getWritableDatabase().update("apirequestqueue", contentValues, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				return rowsUpdated;

			default:
				rowsUpdated = 0;
				break;
		}

		return rowsUpdated;
	}
}
