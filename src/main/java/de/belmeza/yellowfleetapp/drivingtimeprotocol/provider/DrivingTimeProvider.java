package de.belmeza.yellowfleetapp.drivingtimeprotocol.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;

public class DrivingTimeProvider extends ContentProvider {

    private static final String TAG = "DrivingTimeProvider";

    public static final String AUTHORITY = "de.belmeza.yellowfleetapp.drivingtimeprotocol";

    public static final String BASE_PATH = "drivingtimeprotocol";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // ContentProvider constants
    public static final int CONTENT_BOOKING = 10;
    public static final int CONTENT_LAST_CAR_IDENTS = 20;
    public static final int CONTENT_DAY_CHECKED = 30;
    public static final int CONTENT_DELETE_PROTOCOL=40;

    /**
     * The static block registers only the codes listed in this array, so a new constant that is
     * missing here never matches and query falls to the default branch.
     */
    public static final int[] CONTENT_PROVIDER_URIS = new int[] {
            CONTENT_BOOKING,
            CONTENT_LAST_CAR_IDENTS,
            CONTENT_DAY_CHECKED,
            CONTENT_DELETE_PROTOCOL
    };

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (final int contentType : CONTENT_PROVIDER_URIS) {
            // Each code becomes its own path segment; for example, 30 is registered as
            // "drivingtimeprotocol/30".
            sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + String.valueOf(contentType), contentType);
        }
    }

    public static Uri getUri(final int type) {
        return Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/" + String.valueOf(type));
    }


    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        switch (sURIMatcher.match(uri)) {

            case CONTENT_BOOKING: {
                DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
                Cursor mCursor = databaseHelper.getReadableDatabase().query("drivingtime_booking",
                        projection, selection, selectionArgs, null, null, sortOrder);
                // Registers the cursor for change notifications on the requesting URI, so
                // observers of that URI can re-query.
                if (mCursor != null)
                    mCursor.setNotificationUri(getContext().getContentResolver(), uri);

                return mCursor;
            }
            case CONTENT_DAY_CHECKED: { // last check success state

                // Callers must pass the driver hex key and the checked-day value as the first two
                // selection arguments. An empty array breaks out of the switch and the method
                // returns null.
                if (selectionArgs.length == 0) break;
                final String hexKey = selectionArgs[0];
                final String checkedDay = selectionArgs[1];

                DatabaseHelper databaseHelper = new DatabaseHelper(getContext());

                String selectQuery = "SELECT checked_day FROM drivingtime_protocol_check"
                        + " WHERE driver_hexkey = ? "
                        + "AND checked_day = ?";

                // A row comes back only when a check record exists for this driver and day, so
                // callers test moveToFirst to learn whether the day is checked.
                return databaseHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{hexKey, checkedDay});
            }
            case CONTENT_LAST_CAR_IDENTS: {

                // The driver hex key must be the first selection argument. An empty array makes
                // the method return null.
                if (selectionArgs.length == 0) break;

                final String hexKey = selectionArgs[0];

                DatabaseHelper databaseHelper = new DatabaseHelper(getContext());

                // Lists each car the driver has booked once, newest creation date first.
                String selectQuery = "SELECT DISTINCT car_ident FROM drivingtime_booking"
                        +" WHERE driver_hexkey = ? ORDER BY create_date DESC";

                return databaseHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{hexKey});
            }
            default:
                // Reached for NO_MATCH (-1) and for CONTENT_DELETE_PROTOCOL, which has no query
                // case. The logged value is the matcher code, not the URI.
                if (Logger.get().isEnabled()) Logger.get().w(TAG, "query() could not build for uri " + sURIMatcher.match(uri));
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        // insertOrThrow raises an SQLException on failure instead of returning -1. The returned
        // Uri is the relative path "drivingtimeprotocol/<id>", with no scheme or authority.
        long id = databaseHelper.getWritableDatabase().insertOrThrow("drivingtime_booking", null, values);
        return Uri.parse(BASE_PATH + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());

        // Removes bookings older than 31 days.
        String where = "entry_date / 1000 < ( strftime('%s', 'now') - 31 * 1440 * 60 )";

        // The uri, selection and selectionArgs parameters are ignored; every delete applies the
        // fixed age filter above.
        return databaseHelper.getWritableDatabase().delete("drivingtime_booking", where, new String[]{});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        // The caller's selection and arguments are passed through unchanged, whatever the URI.
        return databaseHelper.getWritableDatabase().update("drivingtime_booking", values,
                selection, selectionArgs);
    }
}
