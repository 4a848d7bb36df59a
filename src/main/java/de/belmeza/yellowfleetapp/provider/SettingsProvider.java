/*
 * Exposes ten SQLite tables from the app's DatabaseHelper through a content provider. The table is
 * picked by the URI's last path segment, which must be one of the numeric codes registered in the
 * static matcher. insert, update and delete each match the URI, run the matching SQLiteDatabase
 * call and then notify observers of that URI; query instead registers its cursor for those
 * notifications. applyBatch runs a list of operations inside one transaction, so they commit or
 * roll back together. The helper is fetched in onCreate and every data method obtains its database
 * from it.
 */
package de.belmeza.yellowfleetapp.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Objects;

public class SettingsProvider extends ContentProvider
{
    private static final String TAG = "SettingsProvider";

    // -----------------------------------------------------------------------------------------------------------------
    public static final String AUTHORITY                = "de.belmeza.yellowfleetapp.provider.settings";
    private static final String BASE_PATH               = "settings";

    public static final Uri     CONTENT_URI              = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    /**
     * Each code is both the path segment and the matcher result, so each value must stay unique.
     * Adding a code needs an addURI line below and a case in all four switch statements.
     */
    public static final int     CONTENT_LOGBOOK          =  10;
    public static final int     CONTENT_WORKTIME         =  20;
    public static final int     CONTENT_INPUT_HISTORY    =  30;
    public static final int     CONTENT_FUEL_CARD        =  40;
    public static final int     CONTENT_MESSAGE_TEMPLATE =  50;
    public static final int     CONTENT_CUSTOM_DIALOGS   =  70;
    public static final int     CONTENT_UPDATES          =  80;
    public static final int     CONTENT_BLACKLIST        = 100;
    public static final int     CONTENT_NOTES            = 110;
    public static final int     CONTENT_NOTES_CATEGORIES = 120;

    /**
     * match() returns NO_MATCH for any URI not registered below, including CONTENT_URI itself.
     * Such a URI falls through every switch without touching a table.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        // Each path is exact, with no wildcard: "settings/10" matches CONTENT_LOGBOOK, but
        // "settings/10/5" with a row id appended does not.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_LOGBOOK,          CONTENT_LOGBOOK          );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_WORKTIME,         CONTENT_WORKTIME         );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_INPUT_HISTORY,    CONTENT_INPUT_HISTORY    );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_FUEL_CARD,        CONTENT_FUEL_CARD        );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_MESSAGE_TEMPLATE, CONTENT_MESSAGE_TEMPLATE );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_CUSTOM_DIALOGS,   CONTENT_CUSTOM_DIALOGS   );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_UPDATES,          CONTENT_UPDATES          );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_BLACKLIST,        CONTENT_BLACKLIST        );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_NOTES,            CONTENT_NOTES            );
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_NOTES_CATEGORIES, CONTENT_NOTES_CATEGORIES );
    }

    private DatabaseHelper      mDatabase;

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreate()
    {
        // Returning true reports the provider as loaded; no database is requested until a data
        // method runs.
        mDatabase = DatabaseHelper.getInstance(getContext());
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public @Nullable String getType(@NonNull Uri uri)
    {
        // No MIME type is reported for any URI.
        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    /*
     *  Beschreibt die aktuelle URI
     */
    public static Uri getUri(int id)
    {
        return Uri.parse("content://" + AUTHORITY + "/settings/" + id);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public @NonNull Uri insert(@NonNull Uri uri, ContentValues values)
    {
        // id stays 0 for an unmatched URI. The method then still notifies observers and returns
        // "settings/0".
        long id = 0;

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        switch (sURIMatcher.match(uri))
        {
            // insertOrThrow throws an SQLException when the row cannot be inserted, such as on a
            // constraint violation, instead of returning -1. The notification below is then
            // skipped.
            case CONTENT_LOGBOOK:                           id = db.insertOrThrow("logbook",          null,   values);    break;
            case CONTENT_WORKTIME:                          id = db.insertOrThrow("worktime",         null,   values);    break;
            case CONTENT_INPUT_HISTORY:                     id = db.insertOrThrow("inputhistory",     null,   values);    break;
            case CONTENT_FUEL_CARD:                         id = db.insertOrThrow("fuelcard",         null,   values);    break;
            case CONTENT_MESSAGE_TEMPLATE:                  id = db.insertOrThrow("messagetemplate",  null,   values);    break;
            case CONTENT_CUSTOM_DIALOGS:                    id = db.insertOrThrow("customdialog",     null,   values);    break;
            // "update" is an SQL keyword, so the table name is passed quoted here and in query,
            // update and delete.
            case CONTENT_UPDATES:                           id = db.insertOrThrow("'update'",         null,   values);    break;
            case CONTENT_BLACKLIST:                         id = db.insertOrThrow("errorblacklist",   null,   values);    break;
            case CONTENT_NOTES:                             id = db.insertOrThrow("notes",            null,   values);    break;
            case CONTENT_NOTES_CATEGORIES:                  id = db.insertOrThrow("notes_categories", null,   values);    break;
        }

        // getContext() is only null before onCreate; requireNonNull turns that case into a
        // NullPointerException.
        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null);
        // The result is relative, with no scheme or authority. A new row id of 42 gives
        // "settings/42", which is not a URI the matcher accepts.
        return Uri.parse(BASE_PATH + "/" + id);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public @NonNull ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
    {
        // result is indexed by operation position. Each apply call receives the array filled so
        // far, so an operation can back-reference results of earlier ones.
        int size = operations.size();
        ContentProviderResult[] result = new ContentProviderResult[size];
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // Every operation calls back into this provider's insert, update, delete or query while
        // the transaction is open.
        db.beginTransaction();

        try
        {
            for (int i = 0; i < size; i++)
                result[i] = operations.get(i).apply(this, result, i);

            // Logging happens only after every operation has applied, so each entry is set.
            for (ContentProviderResult entry : result)
                Logger.get().d(TAG, "applyBatch() " + entry.toString());

            // This is reached only when no operation threw. Without it, endTransaction rolls the
            // whole batch back.
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // A failure is logged and rethrown. The transaction ends without being marked
            // successful and is rolled back.
            Logger.get().a(TAG, "applyBatch()", e);
            // Runtime exceptions are rethrown unchanged. Checked ones, such as
            // OperationApplicationException, are wrapped because this override declares no checked
            // exceptions.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new IllegalStateException("applyBatch()", e);
        }
        finally
        {
            // Commits if the transaction was marked successful, otherwise rolls back; it runs on
            // both paths.
            db.endTransaction();
        }

        return result;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Stays null for an unmatched URI, and null is returned to the caller.
        Cursor result = null;
        SQLiteDatabase db = mDatabase.getReadableDatabase();

        switch (sURIMatcher.match(uri))
        {
            // groupBy and having are always null; selection, arguments and sort order come
            // unchanged from the caller.
            case CONTENT_LOGBOOK:                           result = db.query("logbook",          projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_WORKTIME:                          result = db.query("worktime",         projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_INPUT_HISTORY:                     result = db.query("inputhistory",     projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_FUEL_CARD:                         result = db.query("fuelcard",         projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_MESSAGE_TEMPLATE:                  result = db.query("messagetemplate",  projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_CUSTOM_DIALOGS:                    result = db.query("customdialog",     projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_UPDATES:                           result = db.query("'update'",         projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_BLACKLIST:                         result = db.query("errorblacklist",   projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_NOTES:                             result = db.query("notes",            projection, selection, selectionArgs, null, null, sortOrder);   break;
            case CONTENT_NOTES_CATEGORIES:                  result = db.query("notes_categories", projection, selection, selectionArgs, null, null, sortOrder);   break;
        }

        // The cursor watches the same URI that insert, update and delete notify. A change through
        // this provider therefore tells the cursor's observers to requery.
        if (result != null)
            result.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);

        return result;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // count stays 0 for an unmatched URI, but observers are still notified below.
        int count = 0;
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        switch (sURIMatcher.match(uri))
        {
            // A null selection updates every row of the table.
            case CONTENT_LOGBOOK:                           count = db.update("logbook",          values, selection, selectionArgs); break;
            case CONTENT_WORKTIME:                          count = db.update("worktime",         values, selection, selectionArgs); break;
            case CONTENT_INPUT_HISTORY:                     count = db.update("inputhistory",     values, selection, selectionArgs); break;
            case CONTENT_FUEL_CARD:                         count = db.update("fuelcard",         values, selection, selectionArgs); break;
            case CONTENT_MESSAGE_TEMPLATE:                  count = db.update("messagetemplate",  values, selection, selectionArgs); break;
            case CONTENT_CUSTOM_DIALOGS:                    count = db.update("customdialog",     values, selection, selectionArgs); break;
            case CONTENT_UPDATES:                           count = db.update("'update'",         values, selection, selectionArgs); break;
            case CONTENT_BLACKLIST:                         count = db.update("errorblacklist",   values, selection, selectionArgs); break;
            case CONTENT_NOTES:                             count = db.update("notes",            values, selection, selectionArgs); break;
            case CONTENT_NOTES_CATEGORIES:                  count = db.update("notes_categories", values, selection, selectionArgs); break;
        }

        // Observers are notified even when count is 0.
        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null);
        return count;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        // count is the number of rows removed; it is 0 for an unmatched URI.
        int count = 0;
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        switch (sURIMatcher.match(uri))
        {
            // A null selection deletes every row of the table.
            case CONTENT_LOGBOOK:                           count = db.delete("logbook",          selection, selectionArgs); break;
            case CONTENT_WORKTIME:                          count = db.delete("worktime",         selection, selectionArgs); break;
            case CONTENT_INPUT_HISTORY:                     count = db.delete("inputhistory",     selection, selectionArgs); break;
            case CONTENT_FUEL_CARD:                         count = db.delete("fuelcard",         selection, selectionArgs); break;
            case CONTENT_MESSAGE_TEMPLATE:                  count = db.delete("messagetemplate",  selection, selectionArgs); break;
            case CONTENT_CUSTOM_DIALOGS:                    count = db.delete("customdialog",     selection, selectionArgs); break;
            case CONTENT_UPDATES:                           count = db.delete("'update'",         selection, selectionArgs); break;
            case CONTENT_BLACKLIST:                         count = db.delete("errorblacklist",   selection, selectionArgs); break;
            case CONTENT_NOTES:                             count = db.delete("notes",            selection, selectionArgs); break;
            case CONTENT_NOTES_CATEGORIES:                  count = db.delete("notes_categories", selection, selectionArgs); break;
        }

        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null);
        return count;
    }
}
