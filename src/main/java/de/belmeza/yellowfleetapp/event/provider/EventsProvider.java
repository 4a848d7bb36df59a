/*
 * Exposes the event_keys table for reading through a ContentProvider. onCreate fetches the
 * DatabaseHelper, and query serves only the events path followed by 20. It returns a cursor
 * positioned on its first row and registered for change notifications. Any other URI, or an
 * exception during the query, yields null.
 */
package de.belmeza.yellowfleetapp.event.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.event.data.EventKeysTable;
import de.belmeza.yellowfleetapp.logger.Logger;

public class EventsProvider extends ContentProvider {

    private static final String TAG = "EventsProvider";

    // used for the UriMatcher
    public static final int GET_EVENT_KEYS    = 20;

    public static final String AUTHORITY = "de.belmeza.yellowfleetapp.events";

    public static final String BASE_PATH = "events";

    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private DatabaseHelper mDatabase;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The only registered pattern is the base path followed by 20, so CONTENT_URI alone,
        // without the number, does not match and query returns null for it.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + GET_EVENT_KEYS, GET_EVENT_KEYS);
    }

    /**
     * Appends the number to the base path; getUri(GET_EVENT_KEYS) builds the one URI that query
     * accepts.
     */
    public static Uri getUri(int documentInt) {
        return Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/" + documentInt);
    }

    @Override
    public boolean onCreate() {
        mDatabase = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor c = null;

        int uriType = sURIMatcher.match(uri);
        // Opened before the try block, so a failure to open the database reaches the caller
        // instead of being logged.
        SQLiteDatabase db = mDatabase.getReadableDatabase();

        try {

            // Projection, selection, arguments and sort order go to SQLite unchanged; no grouping
            // or having clause is used.
            if(uriType == GET_EVENT_KEYS) {

                c = db.query(EventKeysTable.TABLE, projection,
                        selection, selectionArgs, null, null, sortOrder);
            }
            else {
                Logger.get().w(TAG, "query() could not build for uri " + uriType);
            }

            // moveToFirst leaves a returned cursor on its first row. The notification URI is set
            // on every returned cursor, so an empty result is also registered for change
            // notifications.
            if (c != null) {
                c.moveToFirst();
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        catch (Exception e) {
            // Any failure while querying or preparing the cursor is logged and reported as a null
            // cursor.
            Logger.get().e(TAG, "query()", e);
            c = null;
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
