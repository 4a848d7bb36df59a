package de.belmeza.yellowfleetapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;

/**
 * Message object queue
 */
@Keep
public class PnaProvider extends ContentProvider {

	// Queue paths
	public static final String BASE_PATH = "pnatoyf";
	public static final String AUTHORITY = "de.belmeza.yellowfleetapp.provider.pnatoyf";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH);

	// Uri type enumeration
	public static final int QUEUE_SEND = 200;

	// The URI
	public static final Uri URI = Uri.parse(CONTENT_URI + "/" + QUEUE_SEND);

	// The string to log
	private static final String TAG = "PnaToYFQueueProvider";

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
	 * Query the queue
	 *
	 * @param uri which queue should be queried
	 * @return the matching rows
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mDatabase.getReadableDatabase().query("pnatoyfqueue", projection, selection, selectionArgs, null, null, sortOrder);

		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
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
	 * Create a new queue record
	 *
	 * @param uri which queue should be updated
	 * @param cv  the new queue values
	 * @return the uri to the latest modified entry
	 */
	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		long id = mDatabase.getWritableDatabase().insertOrThrow("pnatoyfqueue", null, cv);
		getContext().getContentResolver().notifyChange(uri, null);

		// Inform someone who is waiting for changes
		if (cv.containsKey("status")) {
			// A status key must hold a numeric value, because the Short result is unboxed here.
			final short status = cv.getAsShort("status");

			// The event fires only for a row stored directly in the ready-to-send state.
			if (status == MSG_STATE.STATUS_READY_TO_SEND.toDB() && id != -1) {
				// Publish via the Flow interface
				try {
					// A publish failure is only logged; the stored row stays and the insert still
					// returns its URI.
					Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);
				}
				catch (Throwable t) {
					Logger.get().e(TAG, "Publish of the " + FlowEvent.GLOBAL_MESSAGE_ADDED + " failed.", t);
				}
			}
		}
		// The result is relative, e.g. pnatoyf/7.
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
		int rowsDeleted = mDatabase.getWritableDatabase().delete("pnatoyfqueue", where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	/**
	 * Like insert: setting the status to ready-to-send on at least one row publishes the global
	 * message event, and updates that match no row stay silent.
	 */
	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

		// Update
		final int rowsUpdated = mDatabase.getWritableDatabase().update("pnatoyfqueue", contentValues, selection, selectionArgs);
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);

		// Inform someone who is waiting for changes
		if (contentValues.containsKey("status")) {
			final short status = contentValues.getAsShort("status");
			if (status == MSG_STATE.STATUS_READY_TO_SEND.toDB() && rowsUpdated > 0) {
				// Publish via the Flow interface
				try {
					Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);
				}
				catch (Throwable t) {
					Logger.get().e(TAG, "Publish of the " + FlowEvent.GLOBAL_MESSAGE_ADDED + " failed.", t);
				}
			}
		}

		return rowsUpdated;
	}
}
