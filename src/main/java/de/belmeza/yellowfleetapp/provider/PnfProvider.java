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

import java.util.Objects;

/**
 * Message object queue
 */
@Keep
public class PnfProvider extends ContentProvider {

	// Queue paths
	public static final String BASE_PATH = "pnftoyf";
	public static final String AUTHORITY = "de.belmeza.yellowfleetapp.provider.pnftoyf";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH);

	// Uri type enumeration
	public static final int QUEUE_SEND = 210;

	// The URI
	public static final Uri URI = Uri.parse(CONTENT_URI + "/" + QUEUE_SEND);

	// The string to log
	private static final String TAG = "PnfToYFQueueProvider";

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
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Backed by the customdialogqueue table, although the path is pnftoyf.
		Cursor cursor = mDatabase.getReadableDatabase().query("customdialogqueue", projection, selection, selectionArgs, null, null, sortOrder);

		if (cursor != null) {
			// requireNonNull turns a missing context into an immediate NullPointerException.
			cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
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
	public Uri insert(@NonNull Uri uri, ContentValues cv) {
		// A new row is then passed to the ready-to-send check in sureNotifyCommunication.
		long id = mDatabase.getWritableDatabase().insertOrThrow("customdialogqueue", null, cv);
		Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null);

		// Is new?
		if (id != -1) {
			// Do it
			sureNotifyCommunication(cv);
		}

		// Return the id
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
	public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
		final int rowsDeleted = mDatabase.getWritableDatabase().delete("customdialogqueue", where, whereArgs);
		Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	/**
	 * The ready-to-send check runs only when at least one row changed.
	 */
	@Override
	public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

		// Update
		final int rowsUpdated = mDatabase.getWritableDatabase().update("customdialogqueue", contentValues, selection, selectionArgs);
		Objects.requireNonNull((getContext())).getContentResolver().notifyChange(uri, null);

		// Do it
		if (rowsUpdated > 0)
			sureNotifyCommunication(contentValues);

		return rowsUpdated;
	}

	/**
	 * Inform someone who is waiting for changes
	 */
	private static void sureNotifyCommunication(final ContentValues cv) {
		// Argument ok?
		if (cv == null)
			return;

		// Contains the key and it's ready to send?
		if (!cv.containsKey("status") ||
			cv.getAsShort("status") != MSG_STATE.STATUS_READY_TO_SEND.toDB())
			return;

		// Publish via the Flow interface
		try {
			// Reached only when the written values set the status to ready-to-send; other or
			// missing status values publish nothing.
			Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);
		}
		catch (Throwable t) {
			// Failures are only logged; the database change stays in place.
			Logger.get().e(TAG, "Publish of the " + FlowEvent.GLOBAL_MESSAGE_ADDED + " failed.", t);
		}
	}
}
